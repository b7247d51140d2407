/*
 * Diagnosis concept read by Gson, carrying both codings and a list of types.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class DiagnosisCodeableConcept {

    @Expose
    public List<Coding> coding;
    @Expose
    public List<Type> type;

}
