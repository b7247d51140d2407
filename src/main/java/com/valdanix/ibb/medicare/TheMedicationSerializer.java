/*
 * Writes a Medication as a flat JSON object of code, standard, type, date, hash, name and a
 * boolean in_use flag. Standard and type are written as enum constant names.
 */
package com.valdanix.ibb.medicare;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.models.Medication;

import java.lang.reflect.Type;

// class to flatten medicine/drug data into a compact JSON object
public class TheMedicationSerializer implements JsonSerializer<Medication> {

    private  static  final String TAG = TheMedicationSerializer.class.getSimpleName();

    public TheMedicationSerializer() {

    }

    @Override
    public JsonElement serialize(Medication medication, Type type, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("code", medication.getCode());
        obj.addProperty("standard", medication.getStandard().name());
        obj.addProperty("type", medication.getType().name());
        // The date comes from the serviced date, not from a billable period as in the allergy and
        // condition serializers.
        obj.addProperty("date", medication.getServicedDate());
        obj.addProperty("hash", medication.getHash());
        obj.addProperty("name", medication.getName());

        // Only a getInUse() value equal to HMContext.TRUE gives in_use true, and any other value
        // gives false. A null value throws NullPointerException.
        if(medication.getInUse().equals(HMContext.TRUE)) {

            obj.addProperty("in_use", true);

        }else {

            obj.addProperty("in_use", false);
        }

        return obj;
    }
}
