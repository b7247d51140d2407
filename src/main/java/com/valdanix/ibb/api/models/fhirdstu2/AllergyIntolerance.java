/*
 * Gson model of one allergy or intolerance resource, parsed from an entry of
 * AllergyIntoleranceRecord. Dates and onset stay raw strings, while reaction, note, substance and
 * patient are nested objects.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AllergyIntolerance {
    @Expose
    public String id;
    @Expose
    public String recordedDate;
    @Expose
    public String resourceType;
    @Expose
    public String status;
    @Expose
    public String type;
    @Expose
    public ArrayList<AdverseReaction> reaction;
    @Expose
    public Note note;
    @Expose
    public Substance substance;
    @Expose
    public Patient patient;
    @Expose
    public String onset;
}
