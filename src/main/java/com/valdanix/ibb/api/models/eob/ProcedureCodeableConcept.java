/*
 * Procedure concept read by Gson, carrying type codings and its own codings.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ProcedureCodeableConcept {

    @Expose
    public List<Type> type;
    @Expose
    public List<Coding> coding;

}
