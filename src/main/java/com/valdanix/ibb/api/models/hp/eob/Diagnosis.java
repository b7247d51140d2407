/*
 * Numbered diagnosis entry: a coded concept, a sequence number and its type list.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Diagnosis {

    @Expose
    public DiagnosisCodeableConcept diagnosisCodeableConcept;
    @Expose
    public Integer sequence;
    @Expose
    public List<Type> type;
}
