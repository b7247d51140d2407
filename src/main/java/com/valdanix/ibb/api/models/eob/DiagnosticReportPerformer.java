/*
 * Performer data read by Gson as a list of report extensions.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class DiagnosticReportPerformer {

    @Expose
    public List<DiagnosticReportExtension> extension;

}
