/*
 * Chooses a display name from a record map by trying condition, allergy, drug, immunization and
 * diagnosis name entries in that order, returning the first non-null value.
 */
package com.valdanix.ibb.util;

import com.valdanix.ibb.Keys;

import java.util.Map;

public class NameFactory {

    public static String create(Map<String, Object> model) {
        String name = null;
        name = (String) model.get(Keys.ConditionName);
        if (name == null) {
            name = (String) model.get(Keys.AllergyName);
            if (name == null) {
                name = (String) model.get(Keys.DrugName);
                if (name == null) {
                    name = (String) model.get(Keys.ImmunizationName);
                    if (name == null) {
                        name = (String) model.get(Keys.DiagName);
                    }
                }
            }
        }
        if (name == null) {
            // Falls back to an empty string, so callers never receive null.
            name = "";
        }
        return name;
    }
}
