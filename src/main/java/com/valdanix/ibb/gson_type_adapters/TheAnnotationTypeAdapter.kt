/*
 * Converts annotation objects to and from Gson JSON, choosing the concrete class from a "type"
 * string. Deserializing reads "type" and builds one of four annotation classes from fixed keys;
 * any other type yields null. Serializing switches on the object's type() and writes the matching
 * keys plus a "type" field, so a result of serialize can be read back by deserialize. The JSON key
 * "private" feeds the constructor parameters flag, privateFlag or private, depending on the class.
 */
package com.valdanix.ibb.gson_type_adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.valdanix.ibb.model.IbbSideEffectsAnnotation
import com.valdanix.ibb.models.IbbBaseAnnotation
import com.valdanix.ibb.models.IbbInUseAnnotation
import com.valdanix.ibb.models.IbbPresentAnnotation
import com.valdanix.ibb.models.TheAnnotation
import java.lang.reflect.Type

/**
 * Declared over Any rather than TheAnnotation, so serialize casts its input itself and throws
 * ClassCastException for objects that are not TheAnnotation.
 */
class TheAnnotationTypeAdapter : JsonSerializer<Any>, JsonDeserializer<Any?> {
    private val parser = JsonParser()

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Any? {
        // asJsonObject throws if the element is not a JSON object.
        val dynamicObject = json.asJsonObject
        // Every key read in a branch must be present: a missing key gives null and the following
        // asString or asBoolean call fails. The one exception is theSideEffect, which becomes null
        // when absent. For example,
        // {"type":"in_use","id":"a","deduplicationKey":"k","inError":false,"private":true,"inUse":true}
        // becomes an IbbInUseAnnotation with flag true and inUse true.
        return dynamicObject.getAsJsonPrimitive(
            "type"
        ).asString?.let { type ->
            return when (type) {
                "present" -> IbbPresentAnnotation(
                    id = dynamicObject["id"].asString,
                    deduplicationKey = dynamicObject["deduplicationKey"].asString,
                    inError = dynamicObject["inError"].asBoolean,
                    flag = dynamicObject["private"].asBoolean,
                    present = dynamicObject["present"].asBoolean,
                    type = "present"
                )

                "side_effects" -> IbbSideEffectsAnnotation(
                    id = dynamicObject["id"].asString,
                    deduplicationKey = dynamicObject["deduplicationKey"].asString,
                    inError = dynamicObject["inError"].asBoolean,
                    privateFlag = dynamicObject["private"].asBoolean,
                    hasSideEffect = dynamicObject["hasSideEffect"].asBoolean,
                    inUse = dynamicObject["inUse"].asBoolean,
                    theSideEffect = if (dynamicObject.has("theSideEffect")) dynamicObject["theSideEffect"].asString else null
                )

                "in_use" -> IbbInUseAnnotation(
                    id = dynamicObject["id"].asString,
                    deduplicationKey = dynamicObject["deduplicationKey"].asString,
                    inError = dynamicObject["inError"].asBoolean,
                    flag = dynamicObject["private"].asBoolean,
                    inUse = dynamicObject["inUse"].asBoolean,
                    type = "in_use"
                )

                "base" -> IbbBaseAnnotation(
                    id = dynamicObject["id"].asString,
                    deduplicationKey = dynamicObject["deduplicationKey"].asString,
                    inError = dynamicObject["inError"].asBoolean,
                    private = dynamicObject["private"].asBoolean,
                    type = "base"
                )

                else -> null
            }
        }
    }

    /**
     * Writes the same key names that deserialize reads, so the two stay in step. Adding a field to
     * one side without the other breaks the round trip.
     */
    override fun serialize(
        src: Any,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val theAnnotation = src as TheAnnotation
        // Each branch casts to the class that matches the type string. An object whose type() does
        // not fit its class throws ClassCastException. Unknown types produce an empty object with
        // no "type" key.
        return when (theAnnotation.type()) {
            "in_use" -> {
                theAnnotation as IbbInUseAnnotation
                JsonObject().apply {
                    addProperty("id", theAnnotation.id)
                    addProperty("deduplicationKey", theAnnotation.deduplicationKey)
                    addProperty("inError", theAnnotation.inError)
                    addProperty("private", theAnnotation.private)
                    addProperty("inUse", theAnnotation.inUse)
                    addProperty("type", "in_use")
                }
            }

            "present" -> {
                theAnnotation as IbbPresentAnnotation
                JsonObject().apply {
                    addProperty("present", theAnnotation.present)
                    addProperty("id", theAnnotation.id)
                    addProperty("deduplicationKey", theAnnotation.deduplicationKey)
                    addProperty("inError", theAnnotation.inError)
                    addProperty("private", theAnnotation.private)
                    addProperty("type", "present")
                }
            }

            "base" -> {
                theAnnotation as IbbBaseAnnotation
                JsonObject().apply {
                    addProperty("id", theAnnotation.id)
                    addProperty("deduplicationKey", theAnnotation.deduplicationKey)
                    addProperty("inError", theAnnotation.inError)
                    addProperty("private", theAnnotation.private)
                    addProperty("type", "base")
                }
            }

            "side_effects" -> {
                theAnnotation as IbbSideEffectsAnnotation
                JsonObject().apply {
                    addProperty("id", theAnnotation.id)
                    addProperty("deduplicationKey", theAnnotation.deduplicationKey)
                    addProperty("inError", theAnnotation.inError)
                    addProperty("private", theAnnotation.private)
                    addProperty("inUse", theAnnotation.inUse)
                    addProperty("hasSideEffect", theAnnotation.hasSideEffect)
                    // The key is left out when theSideEffect is null, which deserialize's has()
                    // check maps back to null.
                    theAnnotation.theSideEffect?.let {
                        addProperty("theSideEffect", it)
                    }
                    addProperty("type", "side_effects")
                }
            }
            else -> JsonObject()
        }
    }
}
