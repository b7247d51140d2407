/*
 * Search result mode read by Gson as a single string.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

public class Search {

    @Expose
    public String mode;

}
