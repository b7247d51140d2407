/*
 * One reaction manifestation, made of its codings and a free-text label, used by AdverseReaction.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Manifestation {
    @Expose
    public ArrayList<Coding> coding;
    @Expose
    public String text;
}
