/*
 * A product id and its form, used by VaMedicationResource.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Product {
    @Expose
    public String id;
    @Expose
    public Form form;
}
