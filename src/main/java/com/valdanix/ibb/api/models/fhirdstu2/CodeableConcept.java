/*
 * A free-text label plus its codings, each a system, code and display.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.List;

public class CodeableConcept {
    @Expose
    public String text;
    @Expose
    public List<Coding> coding;
}
