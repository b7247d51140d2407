/*
 * Observation code read by Gson into a private coding list.
 */
package com.valdanix.ibb.api.models.eob;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ObservationCode {

    @Expose
    private List<Coding> coding;

}
