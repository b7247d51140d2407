/*
 * Payment that carries only an amount.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Payment {

    @Expose
    public Amount amount;
}
