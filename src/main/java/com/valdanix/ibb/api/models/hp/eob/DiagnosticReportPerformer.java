/*
 * Performer data given only as a list of extensions.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class DiagnosticReportPerformer {
    @Expose
    public List<DiagnosticReportExtension> extension;
}
