/*
 * Resource inside a bundle entry, read by Gson; one shape covers claim data such as identifiers,
 * care team, diagnoses, items, procedures, facility, billing period and prescription.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Resource {

    @Expose
    public String id;
    @Expose
    public String resourceType;
    @Expose
    public List<Identifier> identifier;
    @Expose
    public List<CareTeam> careTeam;
    @Expose
    public String status;
    @Expose
    public Type type;
    @Expose
    public Patient patient;
    @Expose
    public Facility facility;
    /**
     * BillablePeriod is Parcelable, so this period can be handed between Android components on its
     * own.
     */
    @Expose
    public BillablePeriod billablePeriod;
    @Expose
    public Prescription prescription;
    @Expose
    public List<Diagnosis> diagnosis;
    @Expose
    public Provider provider;
    @Expose
    public String created;
    @Expose
    public List<Item> item;
    @Expose
    public List<Extension> extension;
    @Expose
    public List<MedicareProcedure> procedure;
}
