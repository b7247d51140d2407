/*
 * One coded value: the code, its display text and its code system.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Coding {
    
    @Expose
    public String code;
    @Expose
    public String display;
    @Expose
    public String system;
}
