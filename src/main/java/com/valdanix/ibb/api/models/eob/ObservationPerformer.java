/*
 * Performer read by Gson as a list of observation extensions.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ObservationPerformer {

    @Expose
    public List<ObservationExtension> extension;

}
