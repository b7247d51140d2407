/*
 * Holds only the display text of a reaction detail, used by Reaction.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Detail {
    @Expose
    public String display;
}
