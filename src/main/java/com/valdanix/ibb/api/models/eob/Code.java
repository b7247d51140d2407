/*
 * Holds only the free text of a code, as read by Gson.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Code {

    @Expose
    public String text;

}
