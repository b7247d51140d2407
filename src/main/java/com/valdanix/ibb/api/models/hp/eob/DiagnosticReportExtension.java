/*
 * Extension pair: a URL and a code value.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class DiagnosticReportExtension {

    @Expose
    public String url;
    @Expose
    public String valueCode;

}
