/*
 * Extension pair of a URL and a code value.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class ObservationExtension {

    @Expose
    public String url;
    @Expose
    public String valueCode;

}
