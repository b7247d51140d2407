/*
 * Adjudication reason read by Gson as a list of codings.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Reason {

    @Expose
    public List<Coding> coding;

}
