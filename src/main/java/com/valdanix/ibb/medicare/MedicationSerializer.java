/*
 * Reads and writes Medication objects as JSON, choosing one of ten concrete Medication classes by
 * ModelType. deserialize looks up the incoming "type" string as an enum constant and lets the held
 * Gson build that class. serialize asks the object for getType(), has Gson write it as that class,
 * and parses the text back into a JsonObject. Both directions pair each ModelType with the same
 * class, so HEALTH_PARTNERS always means HealthPartnersMedication.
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
import com.valdanix.ibb.api.Api.ModelType;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseMedication;
import com.valdanix.ibb.models.CareSourceMedication;
import com.valdanix.ibb.models.EpicMedication;
import com.valdanix.ibb.models.HealthPartnersMedication;
import com.valdanix.ibb.models.HumanaMedication;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.SelfEnteredMedication;
import com.valdanix.ibb.models.TricareMedication;
import com.valdanix.ibb.models.UnitedHealthcareMedication;
import com.valdanix.ibb.models.VaMedication;

import java.lang.reflect.Type;

public class MedicationSerializer implements JsonSerializer<Medication>, JsonDeserializer<Medication> {

    /**
     * Does the field-by-field conversion for the chosen class; the Gson contexts passed into
     * serialize and deserialize are not used.
     */
    private Gson gson;
    /**
     * Used only by serialize, to turn gson.toJson output back into a tree.
     */
    private JsonParser parser;

    public MedicationSerializer(Gson gson) {

        this.gson = gson;
        this.parser = new JsonParser();
    }

    @Override
    public Medication deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // A JSON array or primitive here makes getAsJsonObject throw IllegalStateException.
        JsonObject jsonObject = json.getAsJsonObject();
        // Null when the object has no "type" member, in which case getAsString below throws
        // NullPointerException.
        JsonPrimitive typeAsJsonPrimitive = jsonObject.getAsJsonPrimitive("type");
        // Matching is exact and case-sensitive: "TRICARE" reaches the TricareMedication branch,
        // while an unknown name makes valueOf throw IllegalArgumentException rather than reach the
        // final else. Every test recomputes valueOf from the same string, so reordering the
        // branches changes nothing.
        if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.MEDICARE) {

            // The requested typeOfT is ignored; only the "type" value decides the class.
            return gson.fromJson(jsonObject, MedicareMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.HEALTH_PARTNERS) {

            return gson.fromJson(jsonObject, HealthPartnersMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.UNITED_HEALTHCARE) {

            return gson.fromJson(jsonObject, UnitedHealthcareMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.SELF_ENTERED) {

            return gson.fromJson(jsonObject, SelfEnteredMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.EPIC) {

            return gson.fromJson(jsonObject, EpicMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.HUMANA) {

            return gson.fromJson(jsonObject, HumanaMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.CARE_SOURCE) {

            return gson.fromJson(jsonObject, CareSourceMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.TRICARE) {

            return gson.fromJson(jsonObject, TricareMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.VA) {

            return gson.fromJson(jsonObject, VaMedication.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.VA_LIGHTHOUSE) {

            return gson.fromJson(jsonObject, VaLighthouseMedication.class);

        }else {

            // Only a ModelType constant missing from all ten tests lands here, and the caller gets
            // null.
            return null;
        }
    }

    @Override
    public JsonElement serialize(Medication src, Type typeOfSrc, JsonSerializationContext context) {

        // The branch is chosen from getType(), so its value must agree with the object's real
        // class.
        ModelType type = src.getType();

        if(type==ModelType.MEDICARE) {

            // Giving Gson the concrete class makes it write the subclass's own fields, not just
            // those declared on Medication. Parsing the text back yields the JsonElement this
            // method must return.
            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, MedicareMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.SELF_ENTERED) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, SelfEnteredMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.TRICARE) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, TricareMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.EPIC) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, EpicMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.HUMANA) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, HumanaMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.UNITED_HEALTHCARE) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, UnitedHealthcareMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.CARE_SOURCE) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, CareSourceMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.HEALTH_PARTNERS) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, HealthPartnersMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.VA) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, VaMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.VA_LIGHTHOUSE) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, VaLighthouseMedication.class)).getAsJsonObject();
            return jsonObjectChild;

        }else {

            // Only a ModelType constant none of the tests names reaches this, and null is
            // returned.
            return null;
        }
    }

}
