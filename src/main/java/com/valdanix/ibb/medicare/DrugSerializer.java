/*
 * Converts Drug objects to and from JSON for Gson by drug coding standard. deserialize reads the
 * "standard" field as an Api.Standard name and serialize reads getStandard(); the injected Gson
 * then maps the fields of the chosen class. Six standards are handled. use_text and text both read
 * and write as TextDrug, and on reading they copy the code into the US drug name. ndc_trunc reads
 * as HxDrug but writes as NdcDrug, so the two directions use different classes for that standard,
 * and other standards give null.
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
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.valdanix_services.HxDrug;
import com.valdanix.ibb.api.models.valdanix_services.NdcDrug;
import com.valdanix.ibb.api.models.valdanix_services.RxDrug;
import com.valdanix.ibb.api.models.valdanix_services.TextDrug;

import java.lang.reflect.Type;

@SuppressWarnings("ALL")
public class DrugSerializer implements JsonSerializer<Drug>,
                                       JsonDeserializer<Drug> {

    private static String TAG = "DrugSerializer";
    private              Gson       gson;

    private JsonParser parser;

    public DrugSerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();

    }

    @Override
    public Drug deserialize(JsonElement jsonElement, Type type,
            JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {

        // Requires a JSON object with a "standard" string. If it is absent, primJson is null and
        // getAsString throws NullPointerException, and a non-matching name makes valueOf throw
        // IllegalArgumentException.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonPrimitive primJson = jsonObject.getAsJsonPrimitive("standard");

        if (Api.Standard.valueOf(primJson.getAsString()) == Api.Standard.ndc) {
            return gson.fromJson(jsonObject, NdcDrug.class);
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) ==
                 Api.Standard.rxnorm) {
            return gson.fromJson(jsonObject, RxDrug.class);
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) ==
                 Api.Standard.hx) {
            return gson.fromJson(jsonObject, HxDrug.class);
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) ==
                 Api.Standard.use_text) {
            TextDrug p = gson.fromJson(jsonObject, TextDrug.class);
            // The code value becomes the US drug name, so {"standard":"use_text","code":"aspirin"}
            // yields usDrugName "aspirin"; the text branch below does the same.
            p.setUsDrugName(p.getCode());
            return p;
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) ==
                 Api.Standard.text) {
            TextDrug p = gson.fromJson(jsonObject, TextDrug.class);
            p.setUsDrugName(p.getCode());
            return p;
        }
        else if (Api.Standard.valueOf(primJson.getAsString()) ==
                 Api.Standard.ndc_trunc) {
            // When reading, ndc_trunc shares HxDrug with hx.
            return gson.fromJson(jsonObject, HxDrug.class);
        }
        else {
            return null;
        }

    }

    public JsonElement serialize(Drug src, Type typeOfSrc,
            JsonSerializationContext context) {

        // The class is chosen from getStandard(), not the runtime class, and toJson with that
        // class writes the fields it declares.
        Api.Standard type = src.getStandard();

        if (type == Api.Standard.rxnorm) {
            // Gson's text is parsed back into a JsonObject because serialize returns a tree.
            return parser.parse(gson.toJson(src, RxDrug.class)).getAsJsonObject();
        }
        else if (type == Api.Standard.ndc) {
            return parser.parse(gson.toJson(src, NdcDrug.class)).getAsJsonObject();
        }
        else if (type == Api.Standard.use_text) {
            return parser.parse(gson.toJson(src, TextDrug.class)).getAsJsonObject();
        }
        else if (type == Api.Standard.text) {
            return parser.parse(gson.toJson(src, TextDrug.class)).getAsJsonObject();
        }
        else if (type == Api.Standard.hx) {
            return parser.parse(gson.toJson(src, HxDrug.class)).getAsJsonObject();
        }
        else if (type == Api.Standard.ndc_trunc) {
            return parser.parse(gson.toJson(src, NdcDrug.class)).getAsJsonObject();
        }
        else {
            return null;

        }
    }

}
