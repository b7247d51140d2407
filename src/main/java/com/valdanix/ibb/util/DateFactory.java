/*
 * Chooses a record's date from a map by trying claim service date, episode date, start date,
 * immunization date and end date in that order, returning the first non-null value, else
 * Constants.BEGINNING_OF_TIME.
 */
package com.valdanix.ibb.util;

import com.valdanix.ibb.Keys;

import java.util.Map;

public class DateFactory {
    public static String create(Map<String, ?> model) {
        String date = null;
        // A present value that is not a String throws ClassCastException here.
        date = (String) model.get(Keys.ClaimServiceDate);
        if (date == null) {
            date = (String) model.get(Keys.EpisodeDate);
            if (date == null) {
                date = (String) model.get(Keys.StartDate);
                if (date == null) {
                    date = (String) model.get(Keys.ImmunizationDate);
                    if (date == null) {
                        date = (String) model.get(Keys.EndDate);
                    }
                }
            }
        }
        if (date == null) {
            date = Constants.BEGINNING_OF_TIME;
        }
        return date;
    }
}
