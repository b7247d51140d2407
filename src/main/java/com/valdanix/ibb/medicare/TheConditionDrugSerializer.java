/*
 * Writes a Condition as a JSON object holding only code, standard and type, with the last two as
 * enum constant names. Unlike TheConditionSerializer, it leaves out date and hash.
 */
package com.valdanix.ibb.medicare;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.models.Condition;

import java.lang.reflect.Type;

public class TheConditionDrugSerializer implements JsonSerializer<Condition> {

    private  static  final String TAG = TheConditionDrugSerializer.class.getSimpleName();

    public TheConditionDrugSerializer() {

    }

    @Override
    public JsonElement serialize(Condition thecondition, Type type, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        obj.addProperty("code", thecondition.getCode());
        // getStandard() and getType() must be non-null, or name() throws NullPointerException.
        obj.addProperty("standard", thecondition.getStandard().name());
        obj.addProperty("type", thecondition.getType().name());
        return obj;

    }
}
