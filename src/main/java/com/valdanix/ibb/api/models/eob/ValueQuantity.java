/*
 * Quantity value read by Gson as a single number.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class ValueQuantity {

    @Expose
    public Double value;

}
