/*
 * Observation resource read by Gson into private fields: identity, status, category, code, timing,
 * performers, a measured quantity and search mode.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ObservationResource {

    @Expose
    private String id;

    @Expose
    private String resourceType;

    @Expose
    private String status;

    @Expose
    private ObservationCategory category;

    @Expose
    private ObservationCode code;

    @Expose
    private String effectiveDateTime;

    @Expose
    private String issued;

    /**
     * Unlike DiagnosticReportResource, performers here come from the plain performer key, as a
     * list.
     */
    @Expose
    private List<ObservationPerformer> performer;

    @Expose
    private ObservationValueQuantity valueQuantity;

    @Expose
    private Search search;

}
