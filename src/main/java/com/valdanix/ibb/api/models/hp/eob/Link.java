/*
 * Link given by its relation name and URL.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Link {
    
    @Expose
    public String relation;
    @Expose    
    public String url;
}
