/*
 * Pairs one ConditionResource with its fullUrl in ConditionRecord's entry list.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class ConditionEntry {
    @Expose
    public String fullUrl;
    @Expose
    public ConditionResource resource;
}
