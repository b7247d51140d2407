/*
 * Writes a MedicareAllergy by hand as a flat JSON object with ten fixed properties. The
 * getSustanceOrDrug value becomes "name" and the end of the billable period becomes "date".
 */
package com.valdanix.ibb.hp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdanix.ibb.models.MedicareAllergy;

import java.lang.reflect.Type;

public class TheAllergySerializer implements JsonSerializer<MedicareAllergy> {
    private static final String TAG = TheAllergySerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(MedicareAllergy src, Type typeOfSrc, JsonSerializationContext context) {
        // getType, getStandard and getBillablePeriod must be non-null, since name() and .end are
        // read from them. A null from the other getters is written as JSON null by addProperty.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", src.getSustanceOrDrug());
        jsonObject.addProperty("code", src.getCode());
        jsonObject.addProperty("source", src.getSource());
        jsonObject.addProperty("type", src.getType().name());
        jsonObject.addProperty("conditionPresent", src.getConditionPresent());
        jsonObject.addProperty("privateState", src.getPrivateState());
        jsonObject.addProperty("inError", src.getInError());
        jsonObject.addProperty("date", src.getBillablePeriod().end);
        jsonObject.addProperty("standard", src.getStandard().name());
        jsonObject.addProperty("hash", src.getHash());
        return jsonObject;
    }
}
