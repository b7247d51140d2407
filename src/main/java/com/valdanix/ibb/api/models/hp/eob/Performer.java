/*
 * Each performer can nest a list of further performers, to any depth.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Performer {
    
    @Expose
    public List<Performer> performer;

}
