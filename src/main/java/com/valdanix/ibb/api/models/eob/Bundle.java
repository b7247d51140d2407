/*
 * Top-level bundle read by Gson: its id, type, meta, paging links, a total count and the entries
 * that hold resources.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Bundle {

    @Expose
    public String id, type, resourceType;
    @Expose
    public Meta meta;
    @Expose
    public List<Link> link;
    @Expose
    public Integer total;
    @Expose
    public List<Entry> entry;

}
