/*
 * Gson model of one allergy reaction, holding its manifestations and a certainty string.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AdverseReaction {
    @Expose
    public ArrayList<Manifestation> manifestation;
    @Expose
    public String certainty;
}
