/*
 * Top-level Gson model for a page of medication orders, with meta, paging links and entries that
 * each wrap one MedicationOrder. total is an Integer and stays null if absent.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.Link;
import com.valdanix.ibb.api.models.eob.Meta;

import java.util.List;

public class MedicationOrderRestPagingData {
    @Expose
    public Meta meta;
    @Expose
    public String resourceType;
    @Expose
    public String id;
    @Expose
    public String type;
    @Expose
    public Integer total;
    @Expose
    public List<Link> link;
    @Expose
    public List<MedicationUrlOrderWrapper> entry;
}
