/*
 * Lets a layout ask its hosting summary button for the plus Button.
 */
package com.valdanix.ibb.summary.button;

import android.widget.Button;

public interface PlusButtonProvider {

    Button providePlusButton();
}
