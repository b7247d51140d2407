/*
 * One observation: category, code, dates, status, performers and a measured quantity, all in
 * private fields filled by Gson.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ObservationResource {

    @Expose
    private ObservationCategory category;
    @Expose
    private ObservationCode code;
    @Expose
    private String effectiveDateTime;
    @Expose
    private String id;
    @Expose
    private String issued;
    @Expose
    private List<ObservationPerformer> performer;
    @Expose
    private String resourceType;
    @Expose
    private Search search;
    @Expose
    private String status;
    /**
     * Holds the numeric result, which stays null when the JSON has none.
     */
    @Expose
    private ObservationValueQuantity valueQuantity;

}
