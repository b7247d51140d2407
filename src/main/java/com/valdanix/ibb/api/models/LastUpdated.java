/*
 * Declares an empty class with no fields or methods.
 */
package com.valdanix.ibb.api.models;

public class LastUpdated {
}
