/*
 * Converts CommonCondition objects to and from JSON, picking a concrete code-system class from the
 * "standard" member when reading and from getStandard() when writing. Reading hands the whole
 * object to the injected Gson as Icd9, Icd10, Snomed, TextCondition or ACode. Writing lets Gson
 * render it as that class and re-parses the string into a JsonObject with the shared parser.
 * Standards without a branch give null in both directions.
 */
package com.valdanix.ibb.hp;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.ACode;
import com.valdanix.ibb.api.models.valdanix_services.CommonCondition;
import com.valdanix.ibb.api.models.valdanix_services.Icd10;
import com.valdanix.ibb.api.models.valdanix_services.Icd9;
import com.valdanix.ibb.api.models.valdanix_services.Snomed;
import com.valdanix.ibb.api.models.valdanix_services.TextCondition;

import java.lang.reflect.Type;

/**
 * Serializer and deserializer for {@link CommonCondition}
 */
public class CommonConditionSerializer implements JsonSerializer<CommonCondition>, JsonDeserializer<CommonCondition> {
    /**
     * Performs the field mapping for whichever concrete class is chosen; supplied by the caller.
     */
    private Gson gson;
    /**
     * Turns Gson's string output back into a JsonElement in serialize.
     */
    private JsonParser parser;

    public CommonConditionSerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();
    }

    @Override
    public CommonCondition deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // The member must be present and match a constant name exactly. Because valueOf is
        // case-sensitive, "ICD10" throws IllegalArgumentException where "icd10" selects Icd10, and
        // a missing member throws NullPointerException.
        JsonPrimitive standardElement = jsonObject.getAsJsonPrimitive("standard");
        JsonPrimitive foundElement = jsonObject.getAsJsonPrimitive("found");
        if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.icd9) {
            return gson.fromJson(jsonObject, Icd9.class);
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.icd10) {
            return gson.fromJson(jsonObject, Icd10.class);
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.snomed) {
            return gson.fromJson(jsonObject, Snomed.class);
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.use_text) {
            return gson.fromJson(jsonObject, TextCondition.class);
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.acode) {
            return gson.fromJson(jsonObject, ACode.class);
        } else {
            // Reached for standards with no branch here, for example ndc, which DrugSerializer
            // handles instead.
            return null;
        }
    }

    /**
     * Serializes by "standard". A standard not listed gives null.
     */
    @Override
    public JsonElement serialize(CommonCondition commonCondition, Type type, JsonSerializationContext jsonSerializationContext) {
        // A null standard matches no branch and ends in the null return.
        final Api.Standard conditionStandard = commonCondition.getStandard();
        if (conditionStandard == Api.Standard.icd9) {
            return parser.parse(gson.toJson(commonCondition, Icd9.class)).getAsJsonObject();
        } else if (conditionStandard == Api.Standard.icd10) {
            return parser.parse(gson.toJson(commonCondition, Icd10.class)).getAsJsonObject();
        } else if (conditionStandard == Api.Standard.snomed) {
            return parser.parse(gson.toJson(commonCondition, Snomed.class)).getAsJsonObject();
        } else if (conditionStandard == Api.Standard.use_text) {
            return parser.parse(gson.toJson(commonCondition, TextCondition.class)).getAsJsonObject();
        } else if (conditionStandard == Api.Standard.acode) {
            return parser.parse(gson.toJson(commonCondition, ACode.class)).getAsJsonObject();
        } else {
            return null;
        }
    }
}
