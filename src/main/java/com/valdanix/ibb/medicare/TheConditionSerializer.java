/*
 * Writes a Condition as a JSON object of date, code, standard, type and hash. Standard and type
 * are written as enum constant names, so neither may be null.
 */
package com.valdanix.ibb.medicare;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.models.Condition;

import java.lang.reflect.Type;

// class to flatten condition data into a compact JSON object
public class TheConditionSerializer implements JsonSerializer<Condition> {

    private static final String TAG = TheConditionSerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(Condition condition, Type type, JsonSerializationContext context) {

        JsonObject obj = new JsonObject();
        // getBillablePeriod() must be non-null; only its end value is written as the date.
        obj.addProperty("date", condition.getBillablePeriod().end);
        obj.addProperty("code", condition.getCode());
        obj.addProperty("standard", condition.getStandard().name());
        obj.addProperty("type", condition.getType().name());
        obj.addProperty("hash", condition.getHash());

        return obj;
    }
}
