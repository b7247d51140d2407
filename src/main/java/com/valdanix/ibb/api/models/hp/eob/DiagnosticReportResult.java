/*
 * Reference to one result, with display text for it.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class DiagnosticReportResult {
    @Expose
    public String display;
    @Expose
    public String reference;
}
