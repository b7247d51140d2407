/*
 * Declares a public class with no declared fields, constructors or methods.
 */
package com.valdanix.ibb.api;

public class Standard {
}
