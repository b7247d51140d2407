/*
 * Patient link given as two strings, patient and reference.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Patient {

    @Expose
    public String patient;
    @Expose
    public String reference;
}
