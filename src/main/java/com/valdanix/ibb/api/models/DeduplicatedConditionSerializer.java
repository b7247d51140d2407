/*
 * Turns one JSON object into a DeduplicatedCondition with its hash, model type, a billable period
 * and a list of duplicate entries built the same way. As a Gson JsonDeserializer it runs when
 * registered for that type, and all parsing sits in one try block that turns any failure into a
 * log line and a null result.
 */
package com.valdanix.ibb.api.models;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.models.DeduplicatedCondition;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DeduplicatedConditionSerializer implements JsonDeserializer<DeduplicatedCondition> {


  private static String TAG = DeduplicatedCondition.class.getSimpleName();
  @Override
  public DeduplicatedCondition deserialize(JsonElement element, Type type,
                                           JsonDeserializationContext context)
          throws JsonParseException {

    try

    {
      JsonObject obj = element.getAsJsonObject();

      DeduplicatedCondition condition = new DeduplicatedCondition();
      BillablePeriod billablePeriod = new BillablePeriod();
      // The single date string fills both start and end, so a record with one date gets a period
      // whose start and end are that same value.
      billablePeriod.start = obj.get("date").getAsString();
      billablePeriod.end = obj.get("date").getAsString();

      condition.setBillablePeriod(billablePeriod);
      condition.setHash(obj.get("hash").getAsString());
      // Enum.valueOf needs the exact constant name; any other text throws
      // IllegalArgumentException, which the catch below turns into null.
      condition.setType(Api.ModelType.valueOf(obj.get("type").getAsString()));

      // Each duplicate needs its own type, date and hash keys and gets no nested duplicates; an
      // empty array gives an empty list.
      JsonArray array = obj.get("duplicates").getAsJsonArray();
      ArrayList<DeduplicatedCondition> duplicates = new ArrayList<>();
      for (JsonElement duplicate : array) {
        DeduplicatedCondition dup = new DeduplicatedCondition();
        JsonObject dupObject = duplicate.getAsJsonObject();

        dup.setType(Api.ModelType.valueOf(dupObject.get("type").getAsString()));

        BillablePeriod duplicatePeriod = new BillablePeriod();
        duplicatePeriod.start = dupObject.get("date").getAsString();
        duplicatePeriod.end = dupObject.get("date").getAsString();

        condition.setBillablePeriod(billablePeriod);
        dup.setBillablePeriod(duplicatePeriod);

        dup.setHash(dupObject.get("hash").getAsString());
        duplicates.add(dup);
      }

      condition.setDuplicates(duplicates);

      return condition;

    } catch (Exception ex) {
      // Absent keys, wrong JSON shapes and unknown enum names all land here; the error is logged
      // under DeduplicatedCondition's simple name and null is returned instead of an exception.
      Log.d(TAG, "error " + ex.getMessage());
      return null;
    }
  }
}
