/*
 * Reference string and display text for one result of a report.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class DiagnosticReportResult {

    @Expose
    public String reference;
    @Expose
    public String display;

}
