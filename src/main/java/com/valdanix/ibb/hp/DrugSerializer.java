/*
 * Converts Drug objects to and from JSON by choosing a concrete drug class from the coding
 * standard. Reading matches the "standard" member against Api.Standard and lets the injected Gson
 * parse the whole object as NdcDrug, RxDrug, HxDrug or TextDrug, filling in the US drug name for
 * text drugs. Writing picks the class from getStandard(), has Gson render it and re-parses the
 * string with the shared parser. Standards without a branch give null.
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
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.valdanix_services.HxDrug;
import com.valdanix.ibb.api.models.valdanix_services.NdcDrug;
import com.valdanix.ibb.api.models.valdanix_services.RxDrug;
import com.valdanix.ibb.api.models.valdanix_services.TextDrug;

import java.lang.reflect.Type;

/**
 * Serializer and deserializer for {@link Drug}
 */
public class DrugSerializer implements JsonSerializer<Drug>, JsonDeserializer<Drug> {
    private static String TAG = "DrugSerializer";
    /**
     * Performs the field mapping for the chosen class; supplied by the caller.
     */
    private Gson gson;
    private JsonParser parser;

    public DrugSerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();
    }

    @Override
    public Drug deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // The member must be present and name an Api.Standard constant exactly; otherwise
        // getAsString throws NullPointerException or valueOf throws IllegalArgumentException.
        JsonPrimitive standardElement = jsonObject.getAsJsonPrimitive("standard");
        if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.ndc) {
            return gson.fromJson(jsonObject, NdcDrug.class);
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.rxnorm) {
            return gson.fromJson(jsonObject, RxDrug.class);
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.hx) {
            return gson.fromJson(jsonObject, HxDrug.class);
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.use_text) {
            TextDrug textDrug = gson.fromJson(jsonObject, TextDrug.class);
            // A text drug's name is taken from its code, replacing any parsed US drug name.
            // Example: code "aspirin 81 mg" gives usDrugName "aspirin 81 mg".
            textDrug.setUsDrugName(textDrug.getCode());
            return textDrug;
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.text) {
            TextDrug textDrug = gson.fromJson(jsonObject, TextDrug.class);
            textDrug.setUsDrugName(textDrug.getCode());
            return textDrug;
        } else if (Api.Standard.valueOf(standardElement.getAsString()) == Api.Standard.ndc_trunc) {
            return gson.fromJson(jsonObject, HxDrug.class);
        } else {
            // Reached for condition standards such as icd9 or snomed, and for a null standard in
            // serialize's counterpart below.
            return null;
        }
    }

    @Override
    public JsonElement serialize(Drug drug, Type type, JsonSerializationContext jsonSerializationContext) {
        final Api.Standard standard = drug.getStandard();
        if (standard == Api.Standard.rxnorm) {
            return parser.parse(gson.toJson(drug, RxDrug.class)).getAsJsonObject();
        } else if (standard == Api.Standard.ndc) {
            return parser.parse(gson.toJson(drug, NdcDrug.class)).getAsJsonObject();
        } else if (standard == Api.Standard.use_text) {
            return parser.parse(gson.toJson(drug, TextDrug.class)).getAsJsonObject();
        } else if (standard == Api.Standard.text) {
            return parser.parse(gson.toJson(drug, TextDrug.class)).getAsJsonObject();
        } else if (standard == Api.Standard.hx) {
            return parser.parse(gson.toJson(drug, HxDrug.class)).getAsJsonObject();
        } else if (standard == Api.Standard.ndc_trunc) {
            return parser.parse(gson.toJson(drug, NdcDrug.class)).getAsJsonObject();
        } else {
            return null;
        }
    }
}
