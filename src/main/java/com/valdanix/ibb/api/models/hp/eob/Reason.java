/*
 * Gson-mapped holder of a list of Coding entries; null when absent.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Reason {

    @Expose
    public List<com.valdanix.ibb.api.models.hp.eob.Coding> coding;

}
