/*
 * Holds only the substance text of an AllergyIntolerance.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Substance {
    @Expose
    public String  text;
}
