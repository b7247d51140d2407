/*
 * Converts Allergy objects to and from JSON for Gson by choosing a concrete subclass. deserialize
 * reads the string in the object's "type" field, and serialize reads getType() on the object. Each
 * then hands the work to the injected Gson, with that subclass as the target type. Six
 * Api.ModelType values are mapped, each to the same class in both directions, and any other
 * ModelType constant yields null. serialize parses Gson's JSON string back into a tree with the
 * parser so it can return a JsonElement.
 */
package com.valdanix.ibb.medicare;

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

@SuppressWarnings("ALL")
public class AllergySerializer implements JsonSerializer<Allergy>,
                                          JsonDeserializer<Allergy> {

    /**
     * Does the field-by-field mapping once a concrete class is chosen; it is supplied by whoever
     * builds this adapter.
     */
    private Gson gson;

    /**
     * Reparses the string from gson.toJson, since serialize must return a tree rather than text.
     */
    private JsonParser parser;

    public AllergySerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();

    }

    @Override
    public Allergy deserialize(JsonElement jsonElement, Type type,
            JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {

        // The element must be a JSON object, or getAsJsonObject throws IllegalStateException.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // If "type" is absent, primJson is null and the getAsString calls below throw
        // NullPointerException. valueOf also throws IllegalArgumentException for a string that
        // matches no constant exactly, so "va" fails where "VA" succeeds.
        JsonPrimitive primJson = jsonObject.getAsJsonPrimitive("type");

        if (Api.ModelType.valueOf(primJson.getAsString()) ==
            Api.ModelType.MEDICARE) {
            return gson.fromJson(jsonObject, MedicareAllergy.class);
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.SELF_ENTERED) {
            return gson.fromJson(jsonObject, SelfEnteredAllergy.class);
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.EPIC) {
            return gson.fromJson(jsonObject, EpicAllergyIntolerance.class);
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.TRICARE) {
            return gson.fromJson(jsonObject, TricareAllergy.class);
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
            Api.ModelType.VA) {
            return gson.fromJson(jsonObject, VaAllergy.class);
        }
        else if (Api.ModelType.valueOf(primJson.getAsString()) ==
                 Api.ModelType.VA_LIGHTHOUSE) {
            return gson.fromJson(jsonObject, VaLighthouseAllergy.class);
        }
        else {
            return null;
        }

    }

    public JsonElement serialize(Allergy src, Type typeOfSrc,
            JsonSerializationContext context) {

        // The subclass is chosen from getType(), not from the runtime class. Passing that class to
        // toJson makes Gson write the fields it declares, for example VaAllergy's fields for a VA
        // allergy.
        Api.ModelType type = src.getType();

        if (type == Api.ModelType.MEDICARE) {
            return parser.parse(
                    gson.toJson(src, MedicareAllergy.class)).getAsJsonObject();
        }
        else if (type == Api.ModelType.SELF_ENTERED) {
            return parser.parse(gson.toJson(src,
                                            SelfEnteredAllergy.class)).getAsJsonObject();
        }
        else if (type == Api.ModelType.TRICARE) {
            return parser.parse(
                    gson.toJson(src, TricareAllergy.class)).getAsJsonObject();
        }
        else if (type == Api.ModelType.EPIC) {
            return parser.parse(gson.toJson(src,
                                            EpicAllergyIntolerance.class)).getAsJsonObject();
        }
        else if (type == Api.ModelType.VA) {
            return parser.parse(
                    gson.toJson(src, VaAllergy.class)).getAsJsonObject();
        }
        else if (type == Api.ModelType.VA_LIGHTHOUSE) {
            return parser.parse(gson.toJson(src,
                                            VaLighthouseAllergy.class)).getAsJsonObject();
        }
        else {
            return null;
        }
    }

}
