/*
 * Bundle entry for an observation; Gson fills its private fields by reflection.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class ObservationEntry {

    @Expose
    private String fullUrl;

    @Expose
    private Search search;

    @Expose
    private ObservationResource resource;

}
