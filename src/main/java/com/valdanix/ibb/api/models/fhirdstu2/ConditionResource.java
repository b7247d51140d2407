/*
 * Gson model of one condition. Statuses and dates are raw strings, the coded problem is in code,
 * and patient and category are references.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class ConditionResource {
    @Expose
    public String resourceType;
    @Expose
    public String id;
    @Expose
    public String clinicalStatus;
    @Expose
    public String verificationStatus;
    @Expose
    public String dateRecorded;
    @Expose
    public CodeableConcept code;
    @Expose
    public Patient patient;
    @Expose
    public Category category;
    @Expose
    public String onsetDateTime;
}
