/*
 * Gson-mapped triple of system, code and display strings from JSON.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class ValueCoding {

    @Expose
    public String system;
    @Expose
    public String code;
    @Expose
    public String display;

}
