/*
 * Gson model of one medication order. Dates and status are raw strings, alongside references to
 * the medication and prescriber, the patient, a note and dosage instructions.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.List;

public class MedicationOrder {

    @Expose
    public String resourceType;
    @Expose
    public String id;
    @Expose
    public String dateWritten;
    @Expose
    public String status;
    @Expose
    public String dateEnded;
    @Expose
    public ResourceReference medicationReference;
    @Expose
    public ResourceReference prescriber;
    /**
     * Also a ResourceReference here, while MedicationStatement declares _prescriber as a String.
     */
    @Expose
    public ResourceReference _prescriber;
    @Expose
    public Patient patient;
    @Expose
    public String note;
    @Expose
    public List<Dosage> dosageInstruction;
    @Expose
    public String effectiveDateTime;

}
