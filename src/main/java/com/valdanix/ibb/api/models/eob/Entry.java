/*
 * Bundle entry read by Gson: its full URL and one resource.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Entry {

    @Expose
    public String fullUrl;
    @Expose
    public Resource resource;

}
