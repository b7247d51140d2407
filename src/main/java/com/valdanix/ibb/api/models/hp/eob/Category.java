/*
 * Category expressed as a list of codings.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Category {
    
    @Expose
    public List<Coding> coding;
}
