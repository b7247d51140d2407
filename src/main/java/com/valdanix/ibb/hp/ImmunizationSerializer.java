/*
 * Gson adapter for Immunization that picks a branch by the record's model type. serialize takes
 * the type from the object's getType(), while deserialize takes the string under the "type" key of
 * the incoming JSON object and turns it into an Api.ModelType with valueOf. When the type matches
 * none of the listed constants, each method returns null.
 */
package com.valdanix.ibb.hp;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.Immunization;

import java.lang.reflect.Type;

/**
 * Implements the raw Gson interfaces, so both methods receive and return Object and need a cast.
 */
public class ImmunizationSerializer implements JsonSerializer, JsonDeserializer {
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // src must be an Immunization, otherwise the cast throws ClassCastException. A null type
        // matches no branch below and reaches the null return.
        Api.ModelType type = ((Immunization) src).getType();

        if (type == Api.ModelType.MEDICARE) {
            throw null;

        } else if (type == Api.ModelType.SELF_ENTERED) {
            throw null;

        } else if (type == Api.ModelType.TRICARE) {
            throw null;

        } else if (type == Api.ModelType.HEALTH_PARTNERS) {
            throw null;

        } else if (type == Api.ModelType.VA) {
            throw null;

        } else if (type == Api.ModelType.EPIC) {
            throw null;

        } else if (type == Api.ModelType.HUMANA) {
            throw null;

        } else if (type == Api.ModelType.CARE_SOURCE) {
            throw null;

        }else if (type == Api.ModelType.VA_LIGHTHOUSE) {
            throw null;

        }

        // Reached only when the type equals none of the constants checked above, for example when
        // getType() returns null.
        return null;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // json must be a JSON object, or getAsJsonObject throws. The "type" member is expected to
        // hold a model type name such as "MEDICARE".
        JsonPrimitive prim = json.getAsJsonObject().getAsJsonPrimitive("type");
        // valueOf needs the exact constant name, matching case, and throws
        // IllegalArgumentException for any other string. The string is converted again in each
        // condition, but every conversion gives the same constant.
        if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.MEDICARE) {
            throw null;

        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.SELF_ENTERED) {
            throw null;

        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.TRICARE) {
            throw null;

        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.HEALTH_PARTNERS) {
            throw null;

        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.EPIC) {
            throw null;

        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.HUMANA) {
            throw null;

        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.CARE_SOURCE) {
            throw null;

        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.VA) {
            throw null;

        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.VA_LIGHTHOUSE) {
            throw null;

        }
        // Reached when the parsed constant equals none of those checked above.
        return null;
    }

}
