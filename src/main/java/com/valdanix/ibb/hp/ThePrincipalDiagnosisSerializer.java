/*
 * Builds a four-property JSON object by hand from a PrincipalDiagnosis: code, type, standard and
 * hash. Type and standard are written as enum constant names, so getType and getStandard must not
 * return null.
 */
package com.valdanix.ibb.hp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.models.PrincipalDiagnosis;

import java.lang.reflect.Type;

/**
 * This is the gson serializer that's used for principal diagnoses
 *
 */
public class ThePrincipalDiagnosisSerializer implements JsonSerializer<PrincipalDiagnosis> {
    private static final String TAG = ThePrincipalDiagnosisSerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(PrincipalDiagnosis src, Type typeOfSrc, JsonSerializationContext context) {
        // Unlike the condition serializer, no date is written. A null code or hash becomes JSON
        // null through addProperty.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("code", src.getCode());
        jsonObject.addProperty("type", src.getType().name());
        jsonObject.addProperty("standard", src.getStandard().name());
        jsonObject.addProperty("hash", src.getHash());
        return jsonObject;
    }
}
