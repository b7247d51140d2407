/*
 * Gson model of one immunization entry with vaccine code, patient, reactions, protocols and
 * statuses.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class ImmunizationRecommendation {
    @Expose
    public String resourceType;
    @Expose
    public String id;
    @Expose
    public String date;
    @Expose
    public VaccineCode vaccineCode;
    /**
     * Starts true and stays true when the JSON has no wasNotGiven key, because Gson fills an
     * instance made by the implicit no-arg constructor.
     */
    @Expose
    public Boolean wasNotGiven = true;
    @Expose
    public Patient patient;
    @Expose
    public String verificationStatus;
    @Expose
    public ArrayList<Reaction> reaction;
    @Expose
    public ArrayList<VaccinationProtocol> vaccinationProtocol;
    @Expose
    public String status;
}
