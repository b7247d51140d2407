/*
 * Identifier read by Gson: a value and the system it belongs to.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Identifier {

    @Expose
    public String system;
    @Expose
    public String value;

}
