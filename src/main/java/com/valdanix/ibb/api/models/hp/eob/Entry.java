/*
 * Bundle entry: a full URL and the resource it holds.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Entry {

    @Expose
    public String fullUrl;
    @Expose
    public Resource resource;
}
