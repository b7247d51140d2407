/*
 * Gson model of one medication statement, with status and dates as strings, medication and
 * prescriber references, the patient, a note and dosages.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.List;

public class MedicationStatement {
    @Expose
    public String resourceType;
    @Expose
    public String id;
    @Expose
    public String status;
    @Expose
    public ResourceReference medicationReference;
    @Expose
    public ResourceReference prescriber;
    @Expose
    public Patient patient;
    @Expose
    public String note;
    @Expose
    public List<Dosage> dosage;
    @Expose
    public String effectiveDateTime;
    /**
     * A String here, so Gson expects a string or null at this key, and a JSON object there fails
     * to parse.
     */
    @Expose
    public String _prescriber;
    @Expose
    public String dateAsserted;


}
