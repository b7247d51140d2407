/*
 * Gson-mapped holder pairing a reference string with an Identifier.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Provider {

    @Expose
    public String reference;
    @Expose
    public Identifier identifier;

}
