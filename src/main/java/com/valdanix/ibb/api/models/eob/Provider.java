/*
 * Provider read by Gson as a reference string and an identifier.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Provider {

    @Expose
    public String reference;
    @Expose
    public Identifier identifier;

}
