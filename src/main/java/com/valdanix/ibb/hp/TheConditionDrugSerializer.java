/*
 * Builds the output by hand rather than by reflection, so no other Condition field reaches the
 * JSON. Standard and type appear as enum constant names, which means getStandard and getType must
 * be non-null.
 */
package com.valdanix.ibb.hp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.models.Condition;

import java.lang.reflect.Type;

/**
 * Gson serializer for a condition, writing only its code, standard and type
 *
 */
public class TheConditionDrugSerializer implements JsonSerializer<Condition> {
    private static final String TAG = TheConditionDrugSerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(Condition src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("code", src.getCode());
        jsonObject.addProperty("standard", src.getStandard().name());
        jsonObject.addProperty("type", src.getType().name());
        return jsonObject;
    }
}
