/*
 * Gson deserializer that builds a DeduplicatedMedication from one JSON object: hash, type and date
 * at the top level, a duplicates array with the same three keys, and an optional interactions
 * array of hash and description pairs. It has no catch, so a missing required key or unknown type
 * name throws out of deserialize to the Gson caller.
 */
package com.valdanix.ibb.api.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.DeduplicatedMedication;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DeduplicatedMedicationSerializer implements JsonDeserializer<DeduplicatedMedication> {

  @Override
  public DeduplicatedMedication deserialize(JsonElement element, Type type,
                                           JsonDeserializationContext context)
          throws JsonParseException {
    JsonObject obj = element.getAsJsonObject();

    DeduplicatedMedication medication = new DeduplicatedMedication();
    medication.setHash(obj.get("hash").getAsString());
    // valueOf needs the exact enum constant name and throws IllegalArgumentException otherwise.
    medication.setType(Api.ModelType.valueOf(obj.get("type").getAsString()));
    medication.setServicedDate(obj.get("date").getAsString());

    // The duplicates key is required; its entries are flat and carry no interactions or nested
    // duplicates.
    JsonArray array = obj.get("duplicates").getAsJsonArray();
    ArrayList<DeduplicatedMedication> duplicates = new ArrayList<>();
    for (JsonElement duplicate : array) {
      DeduplicatedMedication dup = new DeduplicatedMedication();
      JsonObject dupObject = duplicate.getAsJsonObject();
      dup.setServicedDate(dupObject.get("date").getAsString());
      dup.setHash(dupObject.get("hash").getAsString());
      dup.setType(Api.ModelType.valueOf(dupObject.get("type").getAsString()));
      duplicates.add(dup);
    }

    medication.setDuplicates(duplicates);

    // Only an absent key takes the else branch, since get returns Java null only then; either way
    // the medication ends with a non-null interactions list, empty when the key is missing.
    if (obj.get("interactions") != null) {
      JsonArray interactions = obj.get("interactions").getAsJsonArray();
      ArrayList<Interaction> interactionsList = new ArrayList<>();
      for (JsonElement interaction : interactions) {
        Interaction interactionObject = new Interaction();
        JsonObject interactionJsonObject = interaction.getAsJsonObject();
        interactionObject.setHash(interactionJsonObject.get("hash").getAsString());
        interactionObject.setDescription(interactionJsonObject.get("description").getAsString());
        interactionsList.add(interactionObject);
      }

      medication.setInteractions(interactionsList);
    } else {
        medication.setInteractions(new ArrayList<Interaction>());
    }

    return medication;
  }
}
