/*
 * Gson model of a diagnostic report bundle whose links and entries come from the eob package.
 * total is a primitive int, so a missing count reads as 0.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.DiagnosticReportEntry;
import com.valdanix.ibb.api.models.eob.Link;

import java.util.List;

public class DiagnosticReportBundle {
    @Expose
    public java.lang.String resourceType;
    @Expose
    public java.lang.String type;
    @Expose
    public int total;
    @Expose
    public List<Link> link;
    @Expose
    public List<DiagnosticReportEntry> entry;

}
