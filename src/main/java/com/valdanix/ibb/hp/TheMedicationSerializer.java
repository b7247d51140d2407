/*
 * Writes a Medication by hand as a seven-property JSON object, with "date" taken from
 * getServicedDate and "in_use" turned into a JSON boolean.
 */
package com.valdanix.ibb.hp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.models.Medication;

import java.lang.reflect.Type;

/**
 * This is the gson serializer that's used for medications
 *
 */
public class TheMedicationSerializer implements JsonSerializer<Medication> {
    private static final String TAG = TheMedicationSerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(Medication src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        // getStandard and getType must be non-null, because name() is called on each.
        jsonObject.addProperty("code", src.getCode());
        jsonObject.addProperty("standard", src.getStandard().name());
        jsonObject.addProperty("type", src.getType().name());
        jsonObject.addProperty("date", src.getServicedDate());
        jsonObject.addProperty("hash", src.getHash());
        jsonObject.addProperty("name", src.getName());
        // in_use is true only when getInUse equals HMContext.TRUE; every other value gives false.
        // getInUse must not return null, because equals is called on its result.
        if (src.getInUse().equals(HMContext.TRUE)) {
            jsonObject.addProperty("in_use", true);
        } else {
            jsonObject.addProperty("in_use", false);
        }
        return jsonObject;
    }
}
