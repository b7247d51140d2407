/*
 * Gson model of one medication resource, with its id, narrative text, coded name and product.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class VaMedicationResource {
    @Expose
    public String resourceType;
    @Expose
    public String id;
    @Expose
    public Text text;
    @Expose
    public VaMedicationResourceCode code;
    @Expose
    public Product product;
}
