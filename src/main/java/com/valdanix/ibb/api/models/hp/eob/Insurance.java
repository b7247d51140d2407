/*
 * Insurance entry that holds only a coverage.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Insurance {
    
    @Expose
    public Coverage coverage;
}
