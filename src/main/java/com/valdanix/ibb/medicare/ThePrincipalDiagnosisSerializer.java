/*
 * Writes a PrincipalDiagnosis as a JSON object of code, type, standard and hash, with type and
 * standard as enum constant names and no date key.
 */
package com.valdanix.ibb.medicare;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.models.PrincipalDiagnosis;

import java.lang.reflect.Type;

public class ThePrincipalDiagnosisSerializer implements JsonSerializer<PrincipalDiagnosis> {

    private  static  final String TAG = ThePrincipalDiagnosisSerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(PrincipalDiagnosis principalDiagnosis, Type type, JsonSerializationContext context) {

        JsonObject obj = new JsonObject();
        obj.addProperty("code", principalDiagnosis.getCode());
        // getType() and getStandard() must be non-null, or name() throws NullPointerException.
        obj.addProperty("type", principalDiagnosis.getType().name());
        obj.addProperty("standard", principalDiagnosis.getStandard().name());
        obj.addProperty("hash", principalDiagnosis.getHash());

        return obj;
    }
}
