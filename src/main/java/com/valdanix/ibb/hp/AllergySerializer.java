/*
 * Converts Allergy objects to and from JSON by choosing a concrete allergy class from the model
 * type. On reading, the "type" member is matched against Api.ModelType and the whole object is
 * handed to the injected Gson as that class. On writing, the allergy's own getType() picks the
 * class, Gson renders it to a string, and the shared parser turns that string back into a
 * JsonObject. Model types without a branch here give null in both directions.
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
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseAllergy;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.EpicAllergyIntolerance;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.models.SelfEnteredAllergy;
import com.valdanix.ibb.models.TricareAllergy;
import com.valdanix.ibb.models.VaAllergy;

import java.lang.reflect.Type;

/**
 * Serializes an {@link Allergy} to Json and from Json
 */
public class AllergySerializer implements JsonSerializer<Allergy>, JsonDeserializer<Allergy> {
    /**
     * Does the field-level mapping once a concrete class is chosen; it is supplied by the caller
     * and never replaced.
     */
    private Gson gson;
    /**
     * Used only by serialize, to turn Gson's string output back into a JsonElement.
     */
    private JsonParser parser;

    public AllergySerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();
    }

    /**
     * Reads the "type" string first. A missing member makes getAsString throw
     * NullPointerException, and a name that is not exactly an Api.ModelType constant makes valueOf
     * throw IllegalArgumentException. The remaining members are read by Gson as the chosen class.
     */
    @Override
    public Allergy deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonPrimitive typeElement = jsonObject.getAsJsonPrimitive("type");
        if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.MEDICARE) {
            return gson.fromJson(jsonObject, MedicareAllergy.class);
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.SELF_ENTERED) {
            return gson.fromJson(jsonObject, SelfEnteredAllergy.class);
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.EPIC) {
            return gson.fromJson(jsonObject, EpicAllergyIntolerance.class);
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.TRICARE) {
            return gson.fromJson(jsonObject, TricareAllergy.class);
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.VA) {
            return gson.fromJson(jsonObject, VaAllergy.class);
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.VA_LIGHTHOUSE) {
            return gson.fromJson(jsonObject, VaLighthouseAllergy.class);
        } else {
            // Reached for a known constant without a branch, such as HUMANA, so the caller gets a
            // null allergy.
            return null;
        }
    }

    /**
     * The JSON shape comes from the class matched to getType(). A null type matches no branch and
     * falls through to the null return.
     */
    @Override
    public JsonElement serialize(Allergy allergy, Type type, JsonSerializationContext jsonSerializationContext) {
        final Api.ModelType allergyType = allergy.getType();
        if (allergyType == Api.ModelType.MEDICARE) {
            return parser.parse(gson.toJson(allergy, MedicareAllergy.class)).getAsJsonObject();
        } else if (allergyType == Api.ModelType.SELF_ENTERED) {
            return parser.parse(gson.toJson(allergy, SelfEnteredAllergy.class)).getAsJsonObject();
        } else if (allergyType == Api.ModelType.TRICARE) {
            return parser.parse(gson.toJson(allergy, TricareAllergy.class)).getAsJsonObject();
        } else if (allergyType == Api.ModelType.EPIC) {
            return parser.parse(gson.toJson(allergy, EpicAllergyIntolerance.class)).getAsJsonObject();
        } else if (allergyType == Api.ModelType.VA) {
            return parser.parse(gson.toJson(allergy, VaAllergy.class)).getAsJsonObject();
        } else if (allergyType == Api.ModelType.VA_LIGHTHOUSE) {
            return parser.parse(gson.toJson(allergy, VaLighthouseAllergy.class)).getAsJsonObject();
        } else {
            return null;
        }
    }
}
