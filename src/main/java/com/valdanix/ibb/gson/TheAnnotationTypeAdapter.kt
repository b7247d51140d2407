/*
 * Converts TheAnnotation values to and from Gson JSON trees by dispatching on a "type" string to
 * one of four reader and writer pairs: present, in_use, side_effects and base. deserialize reads
 * the "type" member and passes the object to the matching createIbb* reader. serialize switches on
 * src.type() and calls the matching createIbb*Json writer, which writes the same tag back so its
 * output can be read again. All four kinds share id, deduplicationKey, inError and private, and
 * each kind adds its own flags. An unrecognized tag yields null when reading and an empty JSON
 * object when writing.
 */
package com.valdanix.ibb.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.valdanix.ibb.model.IbbSideEffectsAnnotation
import com.valdanix.ibb.models.IbbBaseAnnotation
import com.valdanix.ibb.models.IbbInUseAnnotation
import com.valdanix.ibb.models.IbbPresentAnnotation
import com.valdanix.ibb.models.TheAnnotation
import java.lang.reflect.Type

class TheAnnotationTypeAdapter : JsonSerializer<TheAnnotation>, JsonDeserializer<TheAnnotation> {
    private val TAG = "TheAnnotationTypeAdapter"

    private val parser: JsonParser = JsonParser()

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): TheAnnotation? {

        // determine the type of the json element passed
        val jsonObject = json.asJsonObject

        // Requires a JSON object with a primitive "type" member: asJsonObject throws for any other
        // element, and a missing "type" fails at asString before any branch is tried.
        when (jsonObject.getAsJsonPrimitive("type").asString) {
            "present" -> {
                return createIbbPresent(jsonObject)
            }

            "in_use" -> {
                return createIbbInUse(jsonObject)
            }

            "side_effects" -> {
                return createIbbSideEffect(jsonObject)
            }
            "base" -> {
                return createIbbBase(jsonObject)
            }

        }
        // Reached only for a tag outside the four known ones, for example "type":"other".
        return null
    }

    override fun serialize(
        src: TheAnnotation,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {

            // Switches on the reported type rather than the runtime class, so each writer's cast
            // relies on the two agreeing.
            when (src.type()) {
                "present" -> {
                    return createIbbPresentJson(src)
                }

                "in_use" -> {
                    return createIbbInUseJson(src)
                }

                "side_effects" -> {
                    return createIbbSideEffectJson(src)
                }
                "base" -> {
                    return createIbbBaseJson(src)
                }

            }
        return JsonObject()
    }

    fun createIbbPresentJson(annotation: TheAnnotation): JsonElement {
        // A class that does not match the tag throws ClassCastException here; after the cast, the
        // subclass fields are reachable through smart casting.
        annotation as IbbPresentAnnotation
        return JsonObject().apply {
            addProperty("present", annotation.present)
            addProperty("id", annotation.id)
            addProperty("deduplicationKey", annotation.deduplicationKey)
            addProperty("inError", annotation.inError)
            addProperty("private", annotation.private)
            addProperty("type", "present")
        }
    }

    fun createIbbInUseJson(annotation: TheAnnotation): JsonElement {
        annotation as IbbInUseAnnotation
        return JsonObject().apply {
            addProperty("id", annotation.id)
            addProperty("deduplicationKey", annotation.deduplicationKey)
            addProperty("inError", annotation.inError)
            addProperty("private", annotation.private)

            addProperty("inUse", annotation.inUse)

            addProperty("type", "in_use")
        }
    }

    /**
     * Every member read here must be present, because indexing a missing key gives null and the
     * following asBoolean or asString call then throws. Example:
     * {"type":"present","id":"a","deduplicationKey":"k","inError":false,"private":true,"present":true}
     * becomes IbbPresentAnnotation("a", "k", false, true, true, "present").
     */
    fun createIbbPresent(jsonObject: JsonObject): TheAnnotation {
        val present = jsonObject["present"].asBoolean
        val id = jsonObject["id"].asString
        val deduplicationKey = jsonObject["deduplicationKey"].asString
        val inError = jsonObject["inError"].asBoolean
        val `private` = jsonObject["private"].asBoolean
        return IbbPresentAnnotation(
            id,
            deduplicationKey,
            inError,
            `private`,
            present,
            "present"
        )
    }

    fun createIbbInUse(jsonObject: JsonObject): TheAnnotation {
        val inUse = jsonObject["inUse"].asBoolean

        val id = jsonObject["id"].asString
        val deduplicationKey = jsonObject["deduplicationKey"].asString
        val inError = jsonObject["inError"].asBoolean
        val `private` = jsonObject["private"].asBoolean
        return IbbInUseAnnotation(
            id,
            deduplicationKey,
            inError,
            `private`,
            inUse,
            "in_use"
        )
    }

    /**
     * Needs inUse and hasSideEffect besides the shared members; only theSideEffect is optional,
     * and it stays null when the key is absent.
     */
    fun createIbbSideEffect(jsonObject: JsonObject): TheAnnotation {
        val inUse = jsonObject["inUse"].asBoolean
        val id = jsonObject["id"].asString
        val deduplicationKey = jsonObject["deduplicationKey"].asString
        val inError = jsonObject["inError"].asBoolean
        val `private` = jsonObject["private"].asBoolean
        val hasSideEffect = jsonObject["hasSideEffect"].asBoolean
        var theSideEffect: String? = null
        // Only an absent key maps to null; a key present with a JSON null would reach asString on
        // JsonNull, which throws.
        if (jsonObject.has("theSideEffect")) {
            theSideEffect = jsonObject["theSideEffect"].asString
        }
        return IbbSideEffectsAnnotation(
            id,
            deduplicationKey,
            inError,
            `private`,
            hasSideEffect,
            inUse,
            theSideEffect
        )
    }

    fun createIbbSideEffectJson(annotation: TheAnnotation): JsonElement {
        annotation as IbbSideEffectsAnnotation
        return JsonObject().apply {
            addProperty("id", annotation.id)
            addProperty("deduplicationKey", annotation.deduplicationKey)
            addProperty("inError", annotation.inError)
            addProperty("private", annotation.private)
            addProperty("inUse", annotation.inUse)
            addProperty("hasSideEffect", annotation.hasSideEffect)
            // Skipped when null because addProperty with a null string stores a JSON null, which
            // createIbbSideEffect cannot read back; leaving the key out round-trips to null.
            annotation.theSideEffect?.let { addProperty("theSideEffect", it) }
            addProperty("type", "side_effects")
        }
    }

    fun createIbbBaseJson(annotation: TheAnnotation): JsonElement {
        annotation as IbbBaseAnnotation
        return JsonObject().apply {
            addProperty("id", annotation.id)
            addProperty("deduplicationKey", annotation.deduplicationKey)
            addProperty("inError", annotation.inError)
            addProperty("private", annotation.private)
            addProperty("type", "base")
        }
    }

    /**
     * Reads only the four shared members and ignores any other members in the object.
     */
    fun createIbbBase(jsonObject: JsonObject): TheAnnotation {
        val id = jsonObject["id"].asString
        val deduplicationKey = jsonObject["deduplicationKey"].asString
        val inError = jsonObject["inError"].asBoolean
        val `private` = jsonObject["private"].asBoolean
        return IbbBaseAnnotation(
            id,
            deduplicationKey,
            inError,
            `private`,
            "base"
        )
    }

}
