/*
 * Gson-mapped holder of a single mode string from parsed JSON.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Search {

    @Expose
    public String mode;

}
