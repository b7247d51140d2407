/*
 * Location given as codings plus extensions.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class LocationCodeableConcept {

    @Expose
    public List<Coding> coding;
    @Expose
    public List<Extension> extension;
}
