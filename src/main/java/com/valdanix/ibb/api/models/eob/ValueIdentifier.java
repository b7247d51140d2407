/*
 * Identifier value; system lacks @Expose, so a Gson instance that handles only exposed fields
 * skips it.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class ValueIdentifier {

    @Expose
    public String value;
    public String system;

}
