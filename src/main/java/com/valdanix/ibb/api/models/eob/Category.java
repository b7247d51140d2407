/*
 * Wraps the list of codings that Gson reads for a category.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Category {

    @Expose
    public List<Coding> coding;

}
