/*
 * One dosage instruction made of free text, a route and a timing. The fields are private behind
 * getters and setters, unlike the public fields of the other models in this package.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Dosage {

    @Expose
    private String text;
    @Expose
    private Route route;
    @Expose
    private Timing timing;

    public Route getRoute() {
        return route;
    }

    public String getText() {
        return text;
    }

    public Timing getTiming() {
        return timing;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTiming(Timing timing) {
        this.timing = timing;
    }
}
