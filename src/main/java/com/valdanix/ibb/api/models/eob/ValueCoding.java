/*
 * Coded value read by Gson: system, code and display text.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class ValueCoding {

    @Expose
    public String system;
    @Expose
    public String code;
    @Expose
    public String display;

}
