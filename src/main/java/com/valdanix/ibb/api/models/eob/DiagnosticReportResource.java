/*
 * Diagnostic report resource read by Gson into private fields: identity, status, category, code,
 * timing, result references and search mode.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiagnosticReportResource {

    @Expose
    private String id;

    @Expose
    private String resourceType;

    /**
     * Gson fills this from the JSON key _performer rather than from the field name.
     */
    @Expose
    @SerializedName("_performer")
    private DiagnosticReportPerformer performer;

    @Expose
    private String status;

    @Expose
    private Category category;

    @Expose
    private Code code;

    @Expose
    private String effectiveDateTime;

    @Expose
    private String issued;

    @Expose
    private List<DiagnosticReportResult> result;

    @Expose
    private Search search;
}
