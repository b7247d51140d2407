/*
 * Bundle entry for a diagnostic report; Gson fills its private fields by reflection.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class DiagnosticReportEntry {

    @Expose
    private String fullUrl;

    @Expose
    private Search search;

    @Expose
    private DiagnosticReportResource resource;

}
