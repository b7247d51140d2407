/*
 * Gson-mapped money entry holding system, code and a boxed numeric value.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class ValueMoney {

    @Expose
    public String system;
    @Expose
    public String code;
    @Expose
    public Double value;

}
