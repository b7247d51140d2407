/*
 * Measured quantity read by Gson: a numeric value with its unit, system and code.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class ObservationValueQuantity {

    @Expose
    private Double value;

    @Expose
    private String unit;

    @Expose
    private String system;

    @Expose
    private String code;

}
