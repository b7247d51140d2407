/*
 * Facility read by Gson as an identifier plus its list of extensions.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Facility {

    @Expose
    public List<Extension> extension;
    @Expose
    public Identifier identifier;

}
