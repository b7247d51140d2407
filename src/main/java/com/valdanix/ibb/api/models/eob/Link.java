/*
 * Paging link read by Gson: its URL and its relation.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Link {

    @Expose
    public String url;
    @Expose
    public String relation;

}
