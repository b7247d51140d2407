/*
 * One diagnostic report: category, code text, dates, status and references to its results, held in
 * private fields filled by Gson.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiagnosticReportResource {

    @Expose
    private Category category;
    @Expose
    private Code code;
    @Expose
    private String effectiveDateTime;
    @Expose
    private String id;
    @Expose
    private String issued;
    /**
     * Gson fills this from the JSON key "_performer" as a single object, whereas
     * ObservationResource reads a performer list.
     */
    @SerializedName("_performer")
    @Expose
    private DiagnosticReportPerformer performer;
    @Expose
    private String resourceType;
    @Expose
    private List<DiagnosticReportResult> result;
    @Expose
    private Search search;
    @Expose
    private String status;

}
