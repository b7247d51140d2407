/*
 * One coding read by Gson: system, code and display, all private.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class ObservationCoding {

    @Expose
    private String system;

    @Expose
    private String code;

    @Expose
    private String display;

}
