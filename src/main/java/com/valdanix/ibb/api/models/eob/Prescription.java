/*
 * Prescription read by Gson, holding only its identifier.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Prescription {

    @Expose
    public Identifier identifier;

}
