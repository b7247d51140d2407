/*
 * Entry wrapping one diagnostic report resource with its full URL and search data.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class DiagnosticReportEntry {

    @Expose
    private String fullUrl;
    @Expose
    private DiagnosticReportResource resource;
    @Expose
    private Search search;

}
