/*
 * Insurance entry read by Gson, holding only its coverage.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Insurance {

    @Expose
    public Coverage coverage;

}
