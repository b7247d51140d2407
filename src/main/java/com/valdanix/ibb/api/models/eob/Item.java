/*
 * One claim line read by Gson, with sequence, category, care-team and diagnosis link numbers,
 * service codes, dates, quantity, adjudications, payment and location.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Item {

    @Expose
    public Category category;
    @Expose
    public Integer sequence;
    @Expose
    public List<Integer> careTeamLinkId;
    @Expose
    public List<Integer> diagnosisLinkId;
    /**
     * productOrService and service share the Service type, so either JSON key yields the same
     * coding-list shape.
     */
    @Expose
    public Service productOrService;
    @Expose
    public String servicedDate;
    @Expose
    public ServicedPeriod servicedPeriod;
    @Expose
    public Quantity quantity;
    @Expose
    public Service service;
    @Expose
    public List<Adjudication> adjudication;
    @Expose
    public List<Extension> extension;
    @Expose
    public Payment payment;
    @Expose
    public LocationCodeableConcept locationCodeableConcept;

}
