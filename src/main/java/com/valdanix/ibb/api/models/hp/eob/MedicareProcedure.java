/*
 * Procedure entry: a date, a coded procedure concept and a sequence number.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class MedicareProcedure {

    @Expose
    public String date;
    @Expose
    public ProcedureCodeableConcept procedureCodeableConcept;
    @Expose
    public Integer sequence;
}
