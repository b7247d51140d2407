/*
 * Holds only the text of a product's form, used by Product.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Form {
    @Expose
    public String text;
}
