/*
 * A vaccine's codings and free-text label, used by ImmunizationRecommendation.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class VaccineCode {
    @Expose
    public ArrayList<Coding> coding;
    @Expose
    public String text;
}
