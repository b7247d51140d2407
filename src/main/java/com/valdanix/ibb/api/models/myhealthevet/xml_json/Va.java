/*
 * Gson model whose one field is read from and written to the JSON key "ClinicalDocument", which
 * wraps the whole document.
 */
package com.valdanix.ibb.api.models.myhealthevet.xml_json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Va {
    @Expose
    @SerializedName("ClinicalDocument")
    private ClinicalDocument clinicalDocument;
}
