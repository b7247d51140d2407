/*
 * A narrative's status and its div markup, both kept as raw strings.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Text {
    @Expose
    public String status;
    @Expose
    public String div;
}
