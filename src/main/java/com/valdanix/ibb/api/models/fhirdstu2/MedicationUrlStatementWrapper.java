/*
 * Pairs one MedicationStatement with its fullUrl in a paging data entry list.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class MedicationUrlStatementWrapper {
    @Expose
    public String fullUrl;
    @Expose
    public MedicationStatement resource;
}
