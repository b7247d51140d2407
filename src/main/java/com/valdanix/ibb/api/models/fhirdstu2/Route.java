/*
 * Holds only the route text of a Dosage.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Route {

    @Expose
    public String text;
}
