/*
 * One reaction report with a date string, a detail display and a reported flag.
 */
package com.valdanix.ibb.api.models.fhirdstu2;

import com.google.gson.annotations.Expose;

public class Reaction {
    @Expose
    public String date;
    @Expose
    public Detail detail;
    @Expose
    public Boolean reported;
}
