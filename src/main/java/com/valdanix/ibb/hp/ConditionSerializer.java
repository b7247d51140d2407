/*
 * Converts Condition objects to and from JSON, choosing a concrete source-specific class from the
 * model type. Reading matches the "type" member against Api.ModelType and lets the injected Gson
 * parse the whole object as that class. For six of the source types it then copies the code into
 * the name when the standard is use_text. Writing picks the class from getType(), has Gson render
 * it and re-parses the string with the shared parser. Types without a branch give null.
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
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseCondition;
import com.valdanix.ibb.models.CareSourceCondition;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.EpicCondition;
import com.valdanix.ibb.models.HealthPartnersCondition;
import com.valdanix.ibb.models.HumanaCondition;
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.models.SelfEnteredCondition;
import com.valdanix.ibb.models.TricareCondition;
import com.valdanix.ibb.models.VaCondition;

import java.lang.reflect.Type;

/**
 * Serializer and deserializer for {@link Condition}
 */
public class ConditionSerializer implements JsonSerializer<Condition>, JsonDeserializer<Condition> {
    /**
     * Does the field mapping once the concrete class is known; supplied by the caller.
     */
    private Gson gson;
    /**
     * Used only by serialize, to convert Gson's string output into a JsonObject.
     */
    private JsonParser parser;

    public ConditionSerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();
    }

    /**
     * A missing "type" member makes getAsString throw NullPointerException. A string that is not
     * exactly an Api.ModelType constant name makes valueOf throw IllegalArgumentException before
     * any branch is tried.
     */
    @Override
    public Condition deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonPrimitive typeElement = jsonObject.getAsJsonPrimitive("type");
        // Each branch calls valueOf again on the same string, and the first matching branch wins.
        if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.MEDICARE) {
            return gson.fromJson(jsonObject, MedicareCondition.class);
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.SELF_ENTERED) {
            return gson.fromJson(jsonObject, SelfEnteredCondition.class);
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.TRICARE) {
            // Parsing comes first because the standard check reads the parsed object.
            TricareCondition tricareCondition = gson.fromJson(jsonObject, TricareCondition.class);
            if (tricareCondition.getStandard() == Api.Standard.use_text) {
                // For use_text the code value is copied into the name, replacing any parsed name,
                // even with null when code is absent. Example: a TRICARE condition with standard
                // use_text and code "back pain" comes back with name "back pain". Other standards
                // keep the parsed name.
                tricareCondition.setName(tricareCondition.getCode());
            }
            return tricareCondition;
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.VA) {
            VaCondition vaCondition = gson.fromJson(jsonObject, VaCondition.class);
            if (vaCondition.getStandard() == Api.Standard.use_text) {
                vaCondition.setName(vaCondition.getCode());
            }
            return vaCondition;
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.EPIC) {
            EpicCondition epicCondition = gson.fromJson(jsonObject, EpicCondition.class);
            if (epicCondition.getStandard() == Api.Standard.use_text) {
                epicCondition.setName(epicCondition.getCode());
            }
            return epicCondition;
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.HUMANA) {
            HumanaCondition humanaCondition = gson.fromJson(jsonObject, HumanaCondition.class);
            if (humanaCondition.getStandard() == Api.Standard.use_text) {
                humanaCondition.setName(humanaCondition.getCode());
            }
            return humanaCondition;
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.CARE_SOURCE) {
            // Applies the same use_text code-to-name rule as the branches above.
            CareSourceCondition conditionFromServer = gson.fromJson(jsonObject, CareSourceCondition.class);
            if (conditionFromServer.getStandard() == Api.Standard.use_text) {
                conditionFromServer.setName(conditionFromServer.getCode());
            }
            return conditionFromServer;
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.HEALTH_PARTNERS) {
            HealthPartnersCondition conditionFromServer = gson.fromJson(jsonObject, HealthPartnersCondition.class);
            if (conditionFromServer.getStandard() == Api.Standard.use_text) {
                conditionFromServer.setName(conditionFromServer.getCode());
            }
            return conditionFromServer;
        } else if (Api.ModelType.valueOf(typeElement.getAsString()) == Api.ModelType.VA_LIGHTHOUSE) {
            return gson.fromJson(jsonObject, VaLighthouseCondition.class);
        } else {
            // Reached only for an Api.ModelType constant with no branch here.
            return null;
        }
    }

    /**
     * The class matched to getType() decides which fields Gson writes. A null type falls through
     * to the null return.
     */
    @Override
    public JsonElement serialize(Condition condition, Type type, JsonSerializationContext jsonSerializationContext) {
        final Api.ModelType conditionType = condition.getType();
        if (conditionType == Api.ModelType.MEDICARE) {
            return parser.parse(gson.toJson(condition, MedicareCondition.class)).getAsJsonObject();
        } else if (conditionType == Api.ModelType.TRICARE) {
            return parser.parse(gson.toJson(condition, TricareCondition.class)).getAsJsonObject();
        } else if (conditionType == Api.ModelType.EPIC) {
            return parser.parse(gson.toJson(condition, EpicCondition.class)).getAsJsonObject();
        } else if (conditionType == Api.ModelType.HUMANA) {
            return parser.parse(gson.toJson(condition, HumanaCondition.class)).getAsJsonObject();
        } else if (conditionType == Api.ModelType.CARE_SOURCE) {
            return parser.parse(gson.toJson(condition, CareSourceCondition.class)).getAsJsonObject();
        } else if (conditionType == Api.ModelType.HEALTH_PARTNERS) {
            return parser.parse(gson.toJson(condition, HealthPartnersCondition.class)).getAsJsonObject();
        } else if (conditionType == Api.ModelType.SELF_ENTERED) {
            return parser.parse(gson.toJson(condition, SelfEnteredCondition.class)).getAsJsonObject();
        } else if (conditionType == Api.ModelType.VA) {
            return parser.parse(gson.toJson(condition, VaCondition.class)).getAsJsonObject();
        } else if (conditionType == Api.ModelType.VA_LIGHTHOUSE) {
            return parser.parse(gson.toJson(condition, VaLighthouseCondition.class)).getAsJsonObject();
        } else {
            return null;
        }
    }
}
