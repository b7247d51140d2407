package com.valdanix.ibb.medicare;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.models.MedicareAllergy;

import java.lang.reflect.Type;

// class to flatten allergy data into a compact JSON object
public class TheAllergySerializer implements JsonSerializer<MedicareAllergy> {

    private static final String TAG = TheAllergySerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(MedicareAllergy asthma, Type type, JsonSerializationContext context) {

        JsonObject obj = new JsonObject();
        // Output key "name" is taken from getSustanceOrDrug.
        obj.addProperty("name", asthma.getSustanceOrDrug());
        obj.addProperty("code", asthma.getCode());
        obj.addProperty("source", asthma.getSource());
        // getType, getStandard and getBillablePeriod must be non-null or serialization throws a
        // NullPointerException.
        obj.addProperty("type", asthma.getType().name());
        obj.addProperty("conditionPresent", asthma.getConditionPresent());
        obj.addProperty("privateState", asthma.getPrivateState());
        obj.addProperty("inError", asthma.getInError());
        // Only the end of the billable period is kept as the date.
        obj.addProperty("date", asthma.getBillablePeriod().end);
        obj.addProperty("standard", asthma.getStandard().name());
        obj.addProperty("hash", asthma.getHash());

        return obj;
    }
}
