/*
 * A note's time and text, both kept as raw strings.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Note {
    @Expose
    public String time;
    @Expose
    public String text;
}
