/*
 * Quantity read by Gson as a single numeric value, null when absent.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Quantity {

    @Expose
    public Double value;

}
