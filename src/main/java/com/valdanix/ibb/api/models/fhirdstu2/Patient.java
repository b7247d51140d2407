/*
 * A patient reference string and display name, a separate type from the common Patient model.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Patient {
    @Expose
    public String reference;
    @Expose
    public String display;
}
