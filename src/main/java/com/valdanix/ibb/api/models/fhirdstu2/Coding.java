/*
 * One coded value: the code, its code system and a display string.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Coding {
    @Expose
    public String code;
    @Expose
    public String system;
    @Expose
    public String display;
}
