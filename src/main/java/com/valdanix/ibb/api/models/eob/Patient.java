/*
 * Patient link read by Gson as a reference and a patient string.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Patient {

    @Expose
    public String reference;
    @Expose
    public String patient;

}
