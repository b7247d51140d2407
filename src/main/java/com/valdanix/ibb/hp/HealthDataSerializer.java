/*
 * Converts HealthData to and from JSON. Reading builds a fresh HealthData and walks the
 * "healthObjects" array, parsing only entries whose "type" is "observation" into Observation
 * objects. Writing renders the whole HealthData with the injected Gson and re-parses the string
 * into a JsonObject.
 */
package com.valdanix.ibb.hp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.android.hxservices.public_models.common.Observation;

import java.lang.reflect.Type;

/**
 * Serializes {@link HealthData} to Json and from Json
 */
public class HealthDataSerializer implements JsonSerializer<HealthData>, JsonDeserializer<HealthData> {
    private Gson gson;
    private JsonParser parser;

    public HealthDataSerializer(Gson gson) {
        this.gson = gson;
        this.parser = new JsonParser();
    }

    @Override
    public HealthData deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        HealthData healthData = new HealthData();
        JsonObject jsonObjectFromServer = jsonElement.getAsJsonObject();
        // A missing array makes the loop's size() call throw NullPointerException. An empty array
        // adds nothing.
        JsonArray healthObjectListJsonArray = jsonObjectFromServer.getAsJsonArray("healthObjects");
        for (int i = 0; i < healthObjectListJsonArray.size(); i++) {
            JsonObject observationJsonObject = healthObjectListJsonArray.get(i).getAsJsonObject();
            JsonPrimitive typeJsonPrimitive = observationJsonObject.getAsJsonPrimitive("type");
            // The match is exact and case-sensitive, and any other entry is dropped. Example:
            // entries typed observation, X, observation give two Observations in their original
            // order. An entry without "type" throws NullPointerException.
            if (typeJsonPrimitive.getAsString().equals("observation")) {
                Observation observation = gson.fromJson(observationJsonObject.toString(),Observation.class);
                // Relies on getHealthObjects() returning a mutable list from the new HealthData.
                healthData.getHealthObjects().add(observation);
            }
        }
        return healthData;
    }

    @Override
    public JsonElement serialize(HealthData healthData, Type type, JsonSerializationContext jsonSerializationContext) {
        return parser.parse(gson.toJson(healthData,HealthData.class)).getAsJsonObject();
    }
}
