/*
 * Gson model of an organization. identifier and telecom are single strings, and type is a
 * CodeableConcept.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Organization {
    @Expose
    public String resourceType;
    @Expose
    public String identifier;
    @Expose
    public String telecom;
    @Expose
    public String name;
    @Expose
    public String active;
    @Expose
    public CodeableConcept type;
}
