/*
 * Converts CommonCondition objects to and from JSON for Gson by the coding standard they carry.
 * deserialize reads the "standard" field as an Api.Standard name and serialize reads
 * getStandard(); the injected Gson then maps the fields for the matching class. icd9, icd10,
 * snomed, acode and use_text each have their own class. These five standards map to the same
 * classes in both directions, and any other standard gives null. Serialized text is parsed back
 * into a tree so a JsonElement can be returned.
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
import com.valdanix.ibb.api.models.valdanix_services.ACode;
import com.valdanix.ibb.api.models.valdanix_services.CommonCondition;
import com.valdanix.ibb.api.models.valdanix_services.Icd10;
import com.valdanix.ibb.api.models.valdanix_services.Icd9;
import com.valdanix.ibb.api.models.valdanix_services.Snomed;
import com.valdanix.ibb.api.models.valdanix_services.TextCondition;

import java.lang.reflect.Type;

@SuppressWarnings("ALL")
public class CommonConditionSerializer
        implements JsonSerializer<CommonCondition>, JsonDeserializer<CommonCondition> {

    /**
     * Performs the actual mapping once the subclass has been chosen.
     */
    private Gson gson;

    private JsonParser parser;

    public CommonConditionSerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();

    }

    @Override
    public CommonCondition deserialize(JsonElement jsonElement, Type type,
            JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {

        // Requires a JSON object. A missing "standard" makes primJson null, so getAsString throws
        // NullPointerException, and a name that is not an exact Api.Standard constant makes
        // valueOf throw IllegalArgumentException.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonPrimitive primJson = jsonObject.getAsJsonPrimitive("standard");
        JsonPrimitive foundJson = jsonObject.getAsJsonPrimitive("found");

        if (Api.Standard.valueOf(primJson.getAsString()) == Api.Standard.icd9) {
            return gson.fromJson(jsonObject, Icd9.class);
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) == Api.Standard.icd10) {
            return gson.fromJson(jsonObject, Icd10.class);
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) == Api.Standard.snomed) {
            return gson.fromJson(jsonObject, Snomed.class);
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) == Api.Standard.use_text) {
            // use_text reads as TextCondition, and serialize writes it back as TextCondition.
            return gson.fromJson(jsonObject, TextCondition.class);
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) == Api.Standard.acode) {
            return gson.fromJson(jsonObject, ACode.class);

        }
        else {
            return null;
        }

    }



    public JsonElement serialize(CommonCondition src, Type typeOfSrc,
            JsonSerializationContext context) {

        // Dispatch uses the value from getStandard(), not the runtime class, so an object
        // reporting icd10 is written with the fields Icd10 declares.
        Api.Standard type = src.getStandard();

        if (type == Api.Standard.icd9) {
            // Gson returns text, which the parser turns back into the JsonObject this method must
            // return.
            return parser.parse(gson.toJson(src, Icd9.class)).getAsJsonObject();
        }
        else if (type == Api.Standard.icd10) {
            return parser.parse(gson.toJson(src, Icd10.class)).getAsJsonObject();
        }
        else if (type == Api.Standard.snomed) {
            return parser.parse(gson.toJson(src, Snomed.class)).getAsJsonObject();
        }
        else if (type == Api.Standard.acode) {
            return parser.parse(gson.toJson(src, ACode.class)).getAsJsonObject();

        }
        else if (type == Api.Standard.use_text) {
            return parser.parse(gson.toJson(src, TextCondition.class)).getAsJsonObject();
        }
        else {
            // Every other unlisted standard serializes to null.
            return null;
        }
    }

}
