/*
 * Extension read by Gson as a URL paired with a code value.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class DiagnosticReportExtension {

    @Expose
    public String url;
    @Expose
    public String valueCode;

}
