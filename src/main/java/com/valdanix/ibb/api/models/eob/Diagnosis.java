/*
 * One diagnosis read by Gson: its sequence number, coded concept and type codings.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Diagnosis {

    @Expose
    public Integer sequence;
    @Expose
    public DiagnosisCodeableConcept diagnosisCodeableConcept;
    @Expose
    public List<Type> type;

}
