/*
 * One line item with adjudications, product or service, quantity, payment, location and a service
 * date or period.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;

import java.util.List;

public class Item {
    
    @Expose
    public List<Adjudication> adjudication;
    /**
     * Integer lists; Gson leaves them null, not empty, when the JSON omits them.
     */
    @Expose
    public List<Integer> careTeamLinkId;
    @Expose
    public Category category;
    @Expose
    public List<Integer> diagnosisLinkId;
    @Expose
    public List<Extension> extension;
    @Expose
    public LocationCodeableConcept locationCodeableConcept;
    @Expose
    public Payment payment;
    @Expose
    public Service productOrService;
    @Expose
    public Quantity quantity;
    @Expose
    public Integer sequence;
    @Expose
    public String servicedDate;
    /**
     * This type comes from the api.models.eob package, not from hp.eob.
     */
    @Expose
    public ServicedPeriod servicedPeriod;
}
