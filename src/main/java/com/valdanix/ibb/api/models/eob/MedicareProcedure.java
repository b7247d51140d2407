/*
 * One procedure read by Gson: sequence, coded concept or reference, and the date as a string.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class MedicareProcedure {

    @Expose
    public Integer sequence;
    @Expose
    public ProcedureCodeableConcept procedureCodeableConcept;
    @Expose
    public Reference procedureReference;
    @Expose
    public String date;

}
