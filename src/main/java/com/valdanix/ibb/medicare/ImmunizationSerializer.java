/*
 * Converts Immunization objects to and from JSON by choosing one of ten concrete classes by
 * ModelType. On reading, the incoming object's "type" string is looked up as an enum constant, and
 * the held Gson builds the matching subclass. On writing, getType() picks the subclass, Gson
 * writes the object as that class, and the text is parsed back into a tree for the caller. Each
 * ModelType maps to the same class in both directions, so a written object reads back into its own
 * class only if its JSON carries a matching "type" member.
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
import com.valdanix.ibb.api.models.epic.EpicImmunization;
import com.valdanix.ibb.api.models.humana.HumanaImmunization;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseImmunization;
import com.valdanix.ibb.hp.HpImmunization;
import com.valdanix.ibb.models.CareSourceImmunization;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareImmunization;
import com.valdanix.ibb.models.SelfEnteredImmunization;
import com.valdanix.ibb.models.TricareImmunization;
import com.valdanix.ibb.models.UnitedHealthcareImmunization;
import com.valdanix.ibb.models.VaImmunization;

import java.lang.reflect.Type;

public class ImmunizationSerializer implements JsonSerializer<Immunization>, JsonDeserializer<Immunization> {

    /**
     * Does the per-class conversion in both directions; the Gson context arguments passed to
     * serialize and deserialize are never used.
     */
    private Gson gson;
    /**
     * Used only by serialize, to turn the string from gson.toJson back into a JsonElement tree.
     */
    private JsonParser parser;

    public ImmunizationSerializer(Gson gson) {

        this.gson = gson;
        this.parser = new JsonParser();
    }

    @Override
    public Immunization deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Throws IllegalStateException if the element is not a JSON object, for example an array
        // of immunizations.
        JsonObject jsonObject = json.getAsJsonObject();
        // Null when the object has no "type" member, and getAsString below then throws
        // NullPointerException before any class is chosen.
        JsonPrimitive typeAsJsonPrimitive = jsonObject.getAsJsonPrimitive("type");
        // The type string must be an exact, case-sensitive enum constant name: "EPIC" selects
        // EpicImmunization, while "epic" or an unknown name makes valueOf throw
        // IllegalArgumentException. Each test recomputes valueOf from the same string, so the
        // order of the tests never changes which class is chosen.
        if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.MEDICARE) {

            // typeOfT is ignored; only the "type" value decides the class Gson builds.
            return gson.fromJson(jsonObject, MedicareImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.SELF_ENTERED) {

            return gson.fromJson(jsonObject, SelfEnteredImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.HEALTH_PARTNERS) {

            return gson.fromJson(jsonObject, HpImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.TRICARE) {

            return gson.fromJson(jsonObject, TricareImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.EPIC) {

            return gson.fromJson(jsonObject, EpicImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.HUMANA) {

            return gson.fromJson(jsonObject, HumanaImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.UNITED_HEALTHCARE) {

            return gson.fromJson(jsonObject, UnitedHealthcareImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.CARE_SOURCE) {

            return gson.fromJson(jsonObject, CareSourceImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.VA) {

            return gson.fromJson(jsonObject, VaImmunization.class);

        }else if(ModelType.valueOf(typeAsJsonPrimitive.getAsString())==ModelType.VA_LIGHTHOUSE) {

            return gson.fromJson(jsonObject, VaLighthouseImmunization.class);

        }else {

            // Reached only for a ModelType constant that none of the ten tests names, and the
            // caller then gets null instead of an exception.
            return null;
        }

    }

    @Override
    public JsonElement serialize(Immunization src, Type typeOfSrc, JsonSerializationContext context) {

        // The branch follows getType(), so its value must agree with the object's real class.
        ModelType type = src.getType();

        if(type==ModelType.MEDICARE) {

            // Passing the concrete class as the type makes Gson write the subclass's own fields,
            // not only those declared on Immunization. The JSON text is then parsed back because
            // this method must return a JsonElement.
            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, MedicareImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.SELF_ENTERED) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, SelfEnteredImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.TRICARE) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, TricareImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.VA) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, VaImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.HEALTH_PARTNERS) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, HpImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.EPIC) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, EpicImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.HUMANA) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, HumanaImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.UNITED_HEALTHCARE) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, UnitedHealthcareImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.CARE_SOURCE) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, CareSourceImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else if(type==ModelType.VA_LIGHTHOUSE) {

            JsonObject jsonObjectChild = parser.parse(gson.toJson(src, VaLighthouseImmunization.class)).getAsJsonObject();
            return jsonObjectChild;

        }else {

            // Reached only for a ModelType constant none of the branches names, and null is
            // returned to the caller.
            return null;
        }
    }

}
