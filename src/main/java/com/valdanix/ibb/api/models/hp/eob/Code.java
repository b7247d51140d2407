/*
 * Code that carries only free text, without codings.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

public class Code {

    @Expose
    public String text;
}
