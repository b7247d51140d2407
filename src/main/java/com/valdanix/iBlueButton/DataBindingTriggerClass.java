/*
 * Declares an empty public class that has no fields or methods.
 */
package com.valdanix.iBlueButton;

public class DataBindingTriggerClass {
}
