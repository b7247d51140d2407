/*
 * Gson-mapped holder of one boxed numeric value, null when absent.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class ValueQuantity {

    @Expose
    public Double value;

}
