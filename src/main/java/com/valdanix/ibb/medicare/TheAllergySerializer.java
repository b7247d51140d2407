/*
 * Writes a MedicareAllergy as one JSON object with ten fixed keys, each read from a getter. Type
 * and standard become enum constant names, and name comes from getSustanceOrDrug.
 */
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
    public JsonElement serialize(MedicareAllergy allergy, Type type, JsonSerializationContext context) {

        JsonObject obj = new JsonObject();
        obj.addProperty("name", allergy.getSustanceOrDrug());
        obj.addProperty("code", allergy.getCode());
        obj.addProperty("source", allergy.getSource());
        // getType(), getStandard() and getBillablePeriod() must all be non-null, or serialize
        // throws NullPointerException.
        obj.addProperty("type", allergy.getType().name());
        obj.addProperty("conditionPresent", allergy.getConditionPresent());
        obj.addProperty("privateState", allergy.getPrivateState());
        obj.addProperty("inError", allergy.getInError());
        // Only the end of the billable period is written, under the "date" key.
        obj.addProperty("date", allergy.getBillablePeriod().end);
        obj.addProperty("standard", allergy.getStandard().name());
        obj.addProperty("hash", allergy.getHash());

        return obj;
    }
}
