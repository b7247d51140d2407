/*
 * Reference read by Gson: a reference string and display text.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Reference {

    @Expose
    public String reference;
    @Expose
    public String display;

}
