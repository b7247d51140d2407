/*
 * Holds only the text of a timing code, used by Timing.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Code {
    @Expose
    public String text;
}
