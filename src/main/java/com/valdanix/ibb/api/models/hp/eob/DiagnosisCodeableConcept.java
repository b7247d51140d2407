/*
 * Diagnosis concept holding its codings and a list of types.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class DiagnosisCodeableConcept {

    @Expose
    public List<Coding> coding;
    @Expose
    public List<Type> type;
}
