/*
 * Payment read by Gson, holding only its amount.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Payment {

    @Expose
    public Amount amount;

}
