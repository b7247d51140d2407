/*
 * Identifier value together with the system it belongs to.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Identifier {
    
    @Expose
    public String system;
    @Expose
    public String value;
}
