/*
 * Coded value with code, display text and system, all private.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class ObservationCoding {

    @Expose
    private String code;
    @Expose
    private String display;
    @Expose
    private String system;

}
