/*
 * Coded money value; the boxed value stays null when the JSON omits it.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Amount {

    @Expose
    public String code;
    @Expose
    public String system;
    @Expose
    public Double value;
}
