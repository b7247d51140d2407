/*
 * Gives fixed int ids to property names, with _all at 0 and the rest numbered 1 to 7 in
 * alphabetical order.
 */
package com.valdanix.iBlueButton;

public class BR {
  public static final int _all = 0;
  public static final int actionIconDrawable = 1;
  public static final int imageOuterCircleDrawable = 2;
  public static final int myTextColor = 3;
  public static final int myTextSize = 4;
  public static final int profileNameTextColor = 5;
  public static final int profileNameTextSize = 6;
  public static final int profileNameVisibility = 7;
}
