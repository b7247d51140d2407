/*
 * Bundle metadata; Gson matches lastUPdated to a JSON key with exactly that spelling.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Meta {

    @Expose
    public String lastUPdated;

}
