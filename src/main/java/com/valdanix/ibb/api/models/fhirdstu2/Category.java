/*
 * Wraps a list of codings that uses the eob Coding type, not this package's Coding.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Category {
    @Expose
    public List<com.valdanix.ibb.api.models.eob.Coding> coding;
}
