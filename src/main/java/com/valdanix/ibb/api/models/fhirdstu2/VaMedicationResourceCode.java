/*
 * A medication's text label and its codings, which use this package's Coding.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.List;

public class VaMedicationResourceCode {
    @Expose
    public String text;
    @Expose
    public List<Coding> coding;
}
