/*
 * Gson model holding the list of component entries found under a clinical document.
 */
package com.valdanix.ibb.api.models.myhealthevet.xml_json;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ClinicalDocument {
    @Expose
    private List<Component> component;
}
