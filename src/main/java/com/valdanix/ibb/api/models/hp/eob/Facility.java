/*
 * Facility given by an identifier plus any extensions.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Facility {

    @Expose
    public List<Extension> extension;
    @Expose
    public Identifier identifier;
}
