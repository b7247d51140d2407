/*
 * Gson-mapped JSON node whose fields cover both claim-style data (billable period, care team,
 * diagnoses, procedures, items) and vaccine data (vaccine code, occurrence time).
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.fhirdstu2.VaccineCode;

import java.util.List;

/**
 * Each key missing from the parsed JSON leaves its field null. BillablePeriod and VaccineCode come
 * from other model packages, while the rest resolve within this one.
 */
public class Resource {

    @Expose
    public String resourceType;
    @Expose
    public String id;
    @Expose
    public List<Identifier> identifier;
    @Expose
    public List<Extension> extension;
    @Expose
    public String status;
    @Expose
    public Type type;
    @Expose
    public String occurrenceDateTime;
    @Expose
    public BillablePeriod billablePeriod;
    @Expose
    public VaccineCode vaccineCode;
    @Expose
    public List<CareTeam> careTeam;
    @Expose
    public List<Diagnosis> diagnosis;
    @Expose
    public List<MedicareProcedure> procedure;
    @Expose
    public Patient patient;
    @Expose
    public Provider provider;
    @Expose
    public Facility facility;
    @Expose
    public List<Item> item;

}
