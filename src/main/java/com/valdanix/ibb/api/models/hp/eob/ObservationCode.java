/*
 * Observation code held as a private list of codings.
 */
package com.valdanix.ibb.api.models.hp.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ObservationCode {

    @Expose
    private List<Coding> coding;

}
