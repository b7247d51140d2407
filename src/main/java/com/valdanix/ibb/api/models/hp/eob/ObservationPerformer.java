/*
 * Observation performer given only by its extension list.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ObservationPerformer {
    @Expose
    public List<ObservationExtension> extension;
}
