/*
 * Converts Medication values to and from JSON where the declared type is the Medication interface.
 * Reading picks a concrete class from the string in the "type" property; writing picks one from
 * src.getType(). Each branch hands the real work to the Gson given to the constructor, using the
 * concrete class, so that Gson decides which fields are read and written. Both methods cover the
 * same nine ModelType values and return null for any other.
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
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseMedication;
import com.valdanix.ibb.models.CareSourceMedication;
import com.valdanix.ibb.models.EpicMedication;
import com.valdanix.ibb.models.HealthPartnersMedication;
import com.valdanix.ibb.models.HumanaMedication;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.SelfEnteredMedication;
import com.valdanix.ibb.models.TricareMedication;
import com.valdanix.ibb.models.VaMedication;

import java.lang.reflect.Type;

public class MedicationSerializer implements JsonSerializer<Medication>, JsonDeserializer<Medication> {

    private Gson gson;
    private JsonParser parser;

    public MedicationSerializer(Gson gson) {
        this.gson = gson;
        // The parser turns the string from gson.toJson back into a tree, because serialize must
        // return a JsonElement.
        parser = new JsonParser();
    }

    @Override
    public Medication deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The input must be a JSON object with a "type" string holding a ModelType constant name.
        // valueOf throws IllegalArgumentException for any other name, and a missing "type" leaves
        // prim null, which fails on getAsString. For example, {"type":"EPIC", ...} fails the first
        // three tests and is read as an EpicMedication.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonPrimitive prim = jsonObject.getAsJsonPrimitive("type");
        if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.MEDICARE) {
            return gson.fromJson(jsonObject, MedicareMedication.class);
        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.HEALTH_PARTNERS) {
            return gson.fromJson(jsonObject, HealthPartnersMedication.class);
        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.SELF_ENTERED) {
            return gson.fromJson(jsonObject, SelfEnteredMedication.class);
        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.EPIC) {
            return gson.fromJson(jsonObject, EpicMedication.class);
        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.HUMANA) {
            return gson.fromJson(jsonObject, HumanaMedication.class);
        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.CARE_SOURCE) {
            return gson.fromJson(jsonObject, CareSourceMedication.class);
        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.TRICARE) {
            return gson.fromJson(jsonObject, TricareMedication.class);
        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.VA) {
            return gson.fromJson(jsonObject, VaMedication.class);
        } else if (Api.ModelType.valueOf(prim.getAsString()) == Api.ModelType.VA_LIGHTHOUSE) {
            return gson.fromJson(jsonObject, VaLighthouseMedication.class);
        } else {
            return null;
        }
    }

    @Override
    public JsonElement serialize(Medication src, Type typeOfSrc, JsonSerializationContext context) {
        Api.ModelType type = src.getType();
        if (type == Api.ModelType.MEDICARE) {
            return parser.parse(gson.toJson(src, MedicareMedication.class)).getAsJsonObject();
        } else if (type == Api.ModelType.SELF_ENTERED) {
            return parser.parse(gson.toJson(src, SelfEnteredMedication.class)).getAsJsonObject();
        } else if (type == Api.ModelType.TRICARE) {
            return parser.parse(gson.toJson(src, TricareMedication.class)).getAsJsonObject();
        } else if (type == Api.ModelType.EPIC) {
            return parser.parse(gson.toJson(src, EpicMedication.class)).getAsJsonObject();
        } else if (type == Api.ModelType.HEALTH_PARTNERS) {
            return parser.parse(gson.toJson(src, HealthPartnersMedication.class)).getAsJsonObject();
        } else if (type == Api.ModelType.HUMANA) {
            return parser.parse(gson.toJson(src, HumanaMedication.class)).getAsJsonObject();
        } else if (type == Api.ModelType.CARE_SOURCE) {
            return parser.parse(gson.toJson(src, CareSourceMedication.class)).getAsJsonObject();
        } else if (type == Api.ModelType.VA) {
            return parser.parse(gson.toJson(src, VaMedication.class)).getAsJsonObject();
        } else if (type == Api.ModelType.VA_LIGHTHOUSE) {
            return parser.parse(gson.toJson(src, VaLighthouseMedication.class)).getAsJsonObject();
        } else {
            return null;
        }
    }
}
