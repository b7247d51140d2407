/*
 * Gson-mapped pair of system and value strings from parsed JSON.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class ValueIdentifier {

    public String system;

    @Expose
    public String value;

}
