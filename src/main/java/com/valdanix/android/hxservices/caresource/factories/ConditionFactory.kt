/*
 * Turns one condition resource plus its server envelope into a Condition health object, or null
 * when a required piece is missing. create reads the id, status and created date from the resource
 * JSON, and the type and coding from the server object. It reads the text, shortText, warnings,
 * deduplication key and an optional Medline lookup from the server object's nested decodedObject.
 * The provider comes from the Epic API, and the care-service id comes from the HealthPartners API
 * held in api. Most fields are read only after a has() check, so an absent key becomes null
 * instead of an exception, and the null checks near the end decide whether a Condition is built.
 */
package com.valdanix.android.hxservices.caresource.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only state is api, and each create call is independent of the others, so one factory can
 * serve many resources.
 */
class ConditionFactory(
    var api: Api,
) {
    private val TAG = "ConditionFactory"

    /**
     * Returns null when any required field is missing. It still lets JSONException escape when
     * decodedObject is absent, or when a present medlineLookup lacks type or url.
     */
    fun create(
        resourceJson: JSONObject,
        serverObject: JSONObject,
    ): HealthObject? {
        if (api.isVerbose()) {
            Log.d(
                "verbose",
                "$TAG building condition " +
                    "create(resourceJson: JSONObject, parsedObject: JSONObject, serverObject: JSONObject)",
            )
            Log.d(TAG, "building condition")
        }

        val id = if (resourceJson.has(OutputModelConstants.id)) resourceJson.getString(OutputModelConstants.id) else null
        // There is no has() guard here, so a server object without decodedObject throws
        // JSONException before any null-returning check runs.
        val decodedObject: JSONObject = serverObject.getJSONObject("decodedObject")
        // warnings stays null when the key is absent, but an empty array yields an empty list, so
        // callers can tell the two cases apart.
        val warnings: MutableList<Warning>? =
            if (decodedObject.has("warnings")) {
                val warnings = mutableListOf<Warning>()
                val jsonWarnings: JSONArray = decodedObject.getJSONArray("warnings")
                for (i in 0..<jsonWarnings.length()) {
                    val jsonWarning: JSONObject = jsonWarnings.getJSONObject(i)
                    val code =
                        if (jsonWarning.has("code")) jsonWarning.getString("code") else null
                    val text =
                        if (jsonWarning.has("text")) jsonWarning.getString("text") else null
                    val type =
                        if (jsonWarning.has("type")) jsonWarning.getString("type") else null
                    val lastUpdated =
                        if (jsonWarning.has("lastUpdated")) {
                            jsonWarning.getString("lastUpdated")
                        } else {
                            null
                        }

                    // Every translation key is copied as it is. An empty translations object gives
                    // null rather than an empty Translation: {} gives null, while {"es":"Aviso"}
                    // gives a one-entry map.
                    val translation =
                        if (jsonWarning.has("translations")) {
                            val jsonTranslations =
                                jsonWarning.getJSONObject(
                                    "translations",
                                )
                            val translationMap: MutableMap<String, String> =
                                mutableMapOf<String, String>()
                            for (key in jsonTranslations.keys()) {
                                translationMap.put(
                                    key,
                                    jsonTranslations.getString(key),
                                )
                            }
                            if (translationMap.size > 0) {
                                Translation(
                                    translationMap,
                                )
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                    // A warning needs both text and code, while type, lastUpdated and translation
                    // may be null. For example, {"code":"W1","text":"Check dose"} is kept with
                    // three nulls, while {"code":"W1"} is skipped and only logged in verbose mode.
                    if (text == null || code == null) {
                        if (api.isVerbose()) {
                            Log.d(
                                "verbose",
                                "not adding warning, missing one of text, code" + jsonWarning,
                            )
                            Log.d(
                                TAG,
                                "not adding warning, missing one of text,code, " + jsonWarning,
                            )
                        }
                    } else {
                        if (api.isVerbose()) {
                            Log.d("verbose", "$TAG creating Warning from $jsonWarning")
                            Log.d("verbose", " creating Warning from $jsonWarning")
                        }
                        warnings.add(Warning(text, code, type, lastUpdated, translation))
                    }
                }

                warnings
            } else {
                null
            }

        val status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val type = if (serverObject.has("type")) serverObject.getString("type") else null
        val messageType = if (serverObject.has("type")) serverObject.getString("type") else null
        // Falls back to the literal Unknown when no care service is set, so this value is never
        // null. The same value is also passed to the provider lookup below.
        val careServiceId: String = api.getHealthPartnersApi().careService?.id ?: "Unknown"
        val text =
            if (decodedObject.has("text")) {
                decodedObject.getString("text")
            } else {
                null
            }
        val shortText =
            if (decodedObject.has("shortText")) {
                decodedObject.getString("shortText")
            } else {
                null
            }
        val deduplicationKey =
            if (decodedObject.has("deduplicationKey")) {
                decodedObject.getString(
                    "deduplicationKey",
                )
            } else {
                null
            }

        // A Coding is built whenever the key exists, even if code, system and display are all
        // missing. Only an absent coding key makes it null.
        val coding: Coding? =
            if (serverObject.has("coding")) {
                val jsonCoding = serverObject.getJSONObject("coding")
                val code = if (jsonCoding.has("code")) jsonCoding.getString("code") else null
                val system = if (jsonCoding.has("system")) jsonCoding.getString("system") else null
                val display = if (jsonCoding.has("display")) jsonCoding.getString("display") else null
                Coding(system, code, display)
            } else {
                null
            }

        Log.d(
            TAG,
            "id=$id calling emr provider with resourceJson=$resourceJson",
        )
        // The provider lookup receives the whole resource JSON. A null result is logged here and
        // later makes create return null.
        val provider: Provider? = api.getEpicApi().getEmrProvider(resourceJson, careServiceId)
        if (provider == null) {
            Log.d(
                TAG,
                "provider is null",
            )
        }
        // Only the created field supplies the date, and it is passed through trimDateStr before
        // use.
        val dateRecorded: String? =
            if (resourceJson.has("created")) {
                val created = resourceJson.getString("created")
                val trimmed = created.trimDateStr()
                if (api.isVerbose()) {
                    Log.d(
                        "verbose",
                        "found dateRecorded",
                    )
                    Log.d(TAG, "found dateRecorded")
                }
                trimmed
            } else {
                null
            }

        // The single recorded date serves as both start and end of the period. Without created
        // there is no period, and the check below rejects the resource.
        val period =
            dateRecorded?.let {
                DatePeriod().apply {
                    start = dateRecorded
                    end = dateRecorded
                }
            }
        // The lookup is optional, but once the key is present both type and url must exist, or
        // getString throws JSONException.
        val medlineLookUp: MedlineLookup? =
            if (decodedObject.has("medlineLookup")) {
                val jsonMedlineLookup: JSONObject =
                    decodedObject.getJSONObject("medlineLookup")
                val ltype =
                    jsonMedlineLookup.getString(
                        "type",
                    )
                val lurl = jsonMedlineLookup.getString("url")
                MedlineLookup(ltype, lurl)
            } else {
                null
            }

        // status, warnings and medlineLookup are the only optional inputs, and every other value
        // must be present or no Condition is returned. The null checks also smart-cast these
        // values, so the constructor below receives non-null arguments.
        if (id == null ||
            provider == null ||
            period == null ||
            type == null ||
            dateRecorded == null ||
            coding == null ||
            messageType == null ||
            careServiceId == null ||
            text == null ||
            shortText == null ||
            deduplicationKey == null
        ) {
            Log.d(
                "verbose",
                "$TAG error creating Condition instance\n one of " +
                    "id,resourceType,dateRecorded,coding\ntype," +
                    "sourceid, text,shortText,deduplicationKey was null ",
            )
            Log.d(
                TAG,
                "error creating Condition instance\n one of " +
                    "id,resourceType,dateRecorded," +
                    "coding\ntype,sourceid, text,shortText,deduplicationKey was null",
            )
            return null
        }

        // status and dateRecorded are each passed twice, filling two constructor slots with the
        // same value.
        val created =
            Condition(
                id,
                careServiceId,
                status,
                status,
                type,
                dateRecorded,
                dateRecorded,
                period,
                provider,
                null,
                coding,
                messageType,
                text,
                shortText,
                deduplicationKey,
                warnings,
                medlineLookUp,
            )
        if (api.isVerbose()) {
            Log.d("verbose", "created condition")
            Log.d(TAG, "created condition")
        }

        return created
    }
}
