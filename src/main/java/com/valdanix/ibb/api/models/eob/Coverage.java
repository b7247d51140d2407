package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

/**
 * FHIR Coverage: the resource itself, or (inside an EOB insurance entry) a reference to it.
 */
public class Coverage {

    @Expose
    public String resourceType;

    @Expose
    public String id;

    @Expose
    public String status;

    /**
     * Holds the reference form. The resource form uses resourceType, id and status instead.
     */
    @Expose
    public String reference;

}
