/*
 * Money value read by Gson: a numeric value with its code and system.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class ValueMoney {

    @Expose
    public Double value;
    @Expose
    public String code;
    @Expose
    public String system;

}
