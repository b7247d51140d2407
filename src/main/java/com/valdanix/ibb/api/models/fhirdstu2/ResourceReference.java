/*
 * A reference string to another resource, plus its display text.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class ResourceReference {
    @Expose
    public String reference;
    @Expose
    public String display;
}
