/*
 * Result bundle: entries plus links, metadata, type and total count.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Bundle {

    @Expose
    public List<Entry> entry;
    @Expose
    public String id;    
    @Expose
    public List<Link> link;
    @Expose
    public Meta meta;
    @Expose
    public String resourceType;
    /**
     * Boxed, so null when the response carries no total.
     */
    @Expose
    public Integer total;
    @Expose
    public String type;
}
