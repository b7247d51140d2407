/*
 * Builds a five-property JSON object by hand from a Condition, taking "date" from the end of the
 * billable period and writing standard and type as enum constant names.
 */
package com.valdanix.ibb.hp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.models.Condition;

import java.lang.reflect.Type;

/**
 * This is the gson serializer that's used for conditions
 *
 */
public class TheConditionSerializer implements JsonSerializer<Condition> {
    private static final String TAG = TheConditionSerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(Condition src, Type typeOfSrc, JsonSerializationContext context) {
        // getBillablePeriod, getStandard and getType must not return null, since .end and name()
        // are read from them. A null code or hash is written as JSON null.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("date", src.getBillablePeriod().end);
        jsonObject.addProperty("code", src.getCode());
        jsonObject.addProperty("standard", src.getStandard().name());
        jsonObject.addProperty("type", src.getType().name());
        jsonObject.addProperty("hash", src.getHash());
        return jsonObject;
    }
}
