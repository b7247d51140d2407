/*
 * Holds a last-updated string; with no @SerializedName, Gson binds it only to the exact key
 * lastUPdated.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Meta {

    @Expose
    public String lastUPdated;
}
