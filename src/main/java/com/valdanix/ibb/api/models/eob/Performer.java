/*
 * Holds a list of its own type, so performers can nest to any depth.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Performer {

    @Expose
    public List<Performer> performer;

}
