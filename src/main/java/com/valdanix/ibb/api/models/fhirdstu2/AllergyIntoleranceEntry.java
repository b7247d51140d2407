/*
 * Pairs one AllergyIntolerance resource with its fullUrl inside a bundle's entry list.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class AllergyIntoleranceEntry {
    @Expose
    public AllergyIntolerance resource;
    @Expose
    public String fullUrl;
}
