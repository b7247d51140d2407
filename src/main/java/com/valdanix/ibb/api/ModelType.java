/*
 * Declares an empty class whose only member is a public no-argument constructor.
 */
package com.valdanix.ibb.api;

public class ModelType {

    public ModelType() {
    }
}
