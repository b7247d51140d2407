/*
 * Pairs one ImmunizationRecommendation with its fullUrl in the record's entry list.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class ImmunizationRecommendationEntry {
    @Expose
    public String fullUrl;
    @Expose
    public ImmunizationRecommendation resource;
}
