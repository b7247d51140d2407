/*
 * Measured quantity: value, unit, and a code with its system; a missing value stays null.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class ObservationValueQuantity {

    @Expose
    private String code;
    @Expose
    private String system;
    @Expose
    private String unit;
    @Expose
    private Double value;

}
