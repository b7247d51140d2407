/*
 * Wraps the Code whose text describes a dosage's timing.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Timing {

    @Expose
    public Code code;
}
