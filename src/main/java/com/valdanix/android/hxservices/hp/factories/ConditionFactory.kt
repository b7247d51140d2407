/*
 * Turns one server-decoded condition record into a Condition health object, or gives null when
 * required data is absent. create reads the id, type, coding and optional warnings from
 * serverCodeObject, and the display texts and deduplication key from its decodedObject. It reads
 * status, resource type and dates from resourceJson. It resolves provider and organization through
 * the Medicare API care-team utilities, using the npis object and the current care service id. The
 * date range always has a value: it starts at CommonConstants.beginningOfTime and is overwritten
 * by billablePeriod, then servicedPeriod, then servicedDate, so the last source present wins.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONException
import org.json.JSONObject

/**
 * Constructs an [[Condition]] from the server JSON
 */

class ConditionFactory(var api: Api) {

    

    /**
     * Returns null for a missing decodedObject or a missing required field. JSONException still
     * propagates when a present key holds the wrong JSON type, for example a warnings value that
     * is not an array, or a medlineLookup without type or url.
     */
    @Throws(JSONException::class)
    fun create(npis: JSONObject, resourceJson: JSONObject, serverCodeObject: JSONObject): HealthObject? {
        if (api.isVerbose()) {
            Log.d("verbose", TAG + "building condition")
            Log.d(TAG, "building condition")
        }

        // id stays nullable here so the rejection check below can log it by name before returning
        // null.
        var id: String? = if (serverCodeObject.has(OutputModelConstants.id)) serverCodeObject.getString(OutputModelConstants.id) else null
        if (api.isVerbose()) {
            Log.d(TAG, "--------------START------------------------------------")
            Log.d("verbose", TAG + "id=$id")
            Log.d(TAG, "id=$id")
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose", TAG + "resourceJson=$resourceJson")
            Log.d(TAG, "resourceJson=$resourceJson")
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose", TAG + "serverCodeObject=$serverCodeObject")
            Log.d(TAG, "serverCodeObject=$serverCodeObject")
            Log.d(TAG, "--------------------------------------------------")
        }

        // The texts and deduplication key live under decodedObject, so a record without it is
        // dropped before warnings, dates or care-team lookups are processed.
        if (!serverCodeObject.has("decodedObject")) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + ", decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }

        val decodedObject = serverCodeObject.getJSONObject("decodedObject")
        // warnings is null when the key is absent. It is an empty list when the array is empty or
        // every entry is skipped, so these two cases reach the Condition differently.
        val warnings: MutableList<Warning>? = if(serverCodeObject.has("warnings")) {
            val warningsJson = mutableListOf<Warning>()
            val warningsJsonObj = serverCodeObject.getJSONArray("warnings");
            // The range 0..(length - 1) is empty when length is 0, so an empty array yields an
            // empty list without calling getJSONObject.
            for (idx in 0..(warningsJsonObj.length() - 1)) {
                val warningJsonObj = warningsJsonObj.getJSONObject(idx)
                val code:String? = if (warningJsonObj.has("code")) warningJsonObj.getString("code") else null
                val text:String? = if (warningJsonObj.has("text")) warningJsonObj.getString("text") else null
                val type = if (warningJsonObj.has("type")) warningJsonObj.getString("type") else null
                val lastUpdated = if (warningJsonObj.has("lastUpdated")) warningJsonObj.getString("lastUpdated") else null
                var translations:Translation? = null

                // Each translation entry is copied key by key, with its value read as a string. An
                // empty translations object leaves translations null rather than wrapping an empty
                // map.
                if (warningJsonObj.has("translations")) {
                    val translationsJsonObj = warningJsonObj.getJSONObject("translations");
                    val warningTranslations: MutableMap<String, String> = mutableMapOf()
                    for (key:String in translationsJsonObj.keys()) {
                        warningTranslations.put(key, translationsJsonObj.getString(key))
                    }
                    if (warningTranslations.size > 0) {
                        translations = Translation(warningTranslations)
                    }
                }

                // Only text and code are required for a warning; type, lastUpdated and
                // translations may be null. A warning missing either one is logged and skipped
                // without failing the whole condition.
                if (text != null && code != null) {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " creating Warning from $warningJsonObj")
                        Log.d("verbose", " creating Warning from $warningJsonObj")
                    }
                    warningsJson.add(Warning(text, code, type, lastUpdated, translations) )
                }
                else {
                    Log.d("verbose", "not adding warning, missing one of text, code$warningJsonObj")
                    Log.d(TAG, "not adding warning, missing one of text,code, $warningJsonObj")
                }
            }
            warningsJson
        } else null
        val status: String? = if (resourceJson.has("status"))resourceJson.getString("status") else null
        val resourceType: String? = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        // Defaulting both ends to beginningOfTime means period is never null, so a condition
        // without any dates is still built, unlike an allergy.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        if (resourceJson.has("billablePeriod")) {
            val servicePeriodJson = resourceJson.getJSONObject("billablePeriod")

            // A one-sided billablePeriod is mirrored. For example, only start S gives start = end
            // = S, while a fully absent billablePeriod keeps both ends at beginningOfTime.
            var hadStart = if (servicePeriodJson.has("start")) {
                period.start = servicePeriodJson.getString("start")
                true
            } else false
            var hadEnd = if (servicePeriodJson.has("end")) {
                period.end = servicePeriodJson.getString("end")
                true

            } else false
            if (!hadStart && hadEnd) {
                period.start = period.end
            }
            if (!hadEnd && hadStart) {
                period.end = period.start
            }

        }

        // servicedPeriod overrides only the ends it contains. With just start S it sets start = S
        // and keeps the earlier end, which is either the billablePeriod end or beginningOfTime.
        if (resourceJson.has("servicedPeriod")) {
            val servicePeriodJson = resourceJson.getJSONObject("servicedPeriod")
            if (servicePeriodJson.has("start")) {
                period.start = servicePeriodJson.getString("start")
            }
            if (servicePeriodJson.has("end")) {
                period.end = servicePeriodJson.getString("end")
            }
            if (api.isVerbose()) {
                Log.d("verbose", "using servicedPeriod for period")
                Log.d(TAG, "servicePeriod for period")
            }
        }

        // servicedDate is applied last and sets both ends to the same value, so it wins over both
        // period objects.
        if (resourceJson.has("servicedDate")) {
            val serviceDate = resourceJson.getString("servicedDate")
            period.start = serviceDate
            period.end = serviceDate
            if (api.isVerbose()) {
                Log.d("verbose", "using serviceDate as period")
                Log.d(TAG, "using serviceDate as period")
            }
        }
        val type = if (serverCodeObject.has("type")) serverCodeObject.getString("type") else null
        val careService = api.getMedicareApi().getCareService()
        // Falls back to "Unknown" so careServiceId is non-null for the care-team lookups and for
        // the final check.
        val careServiceId = if (careService != null) careService.id else "Unknown"

        val text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val deduplicationKey = if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null


        // A Coding is built even when code, system and display are all absent, so only a missing
        // coding key leaves coding null.
        var coding:Coding? = null
        if (serverCodeObject.has("coding")) {
            val codingJson = serverCodeObject.getJSONObject("coding")
            var code:String? = if (codingJson.has("code")) codingJson.getString("code") else null
            var system:String? = if (codingJson.has("system")) codingJson.getString("system") else null
            var display:String? = if (codingJson.has("display")) codingJson.getString("display") else null
            coding = Coding(system, code, display)
        }

        val provider = api.getMedicareApi().getCareTeamUtils().getProvider(npis, resourceJson, careServiceId)
        // getOrganization gives null when no facility or organization NPI resolves.
        val organization:Organization? = api.getMedicareApi().getCareTeamUtils().getOrganization(npis, resourceJson, careServiceId)

        var medlineLookup: MedlineLookup? = null
        // medlineLookup is optional, but once it is present both type and url must exist or
        // getString throws.
        if (decodedObject.has("medlineLookup")) {
            val medlineLookupJson  = decodedObject.getJSONObject("medlineLookup")
            val lookupType = medlineLookupJson.getString("type")
            val lookupUrl = medlineLookupJson.getString("url")
            medlineLookup = MedlineLookup(lookupType, lookupUrl)
        }

        // Each missing field is logged separately before the combined check, so the log shows the
        // cause of a rejection. These logs are written whether or not verbose mode is on.
        if (id == null) {
            Log.d("verbose", TAG + " error creating Condition instance id is null")
            Log.d(TAG, " error creating Condition instance id is null")
        }
        if (resourceType == null) {
            Log.d("verbose", TAG + " error creating Condition instance resourceType is null")
            Log.d(TAG, " error creating Condition instance resourceType is null")
        }
        if (coding == null) {
            Log.d("verbose", TAG + " error creating Condition instance coding is null")
            Log.d(TAG, " error creating Condition instance coding is null")
        }
        if (type == null) {
            Log.d("verbose", TAG + " error creating Condition instance type is null")
            Log.d(TAG, " error creating Condition instance type is null")
        }
        if (text == null) {
            Log.d("verbose", TAG + " error creating Condition instance text is null")
            Log.d(TAG, " error creating Condition instance text is null")
        }
        if (shortText == null) {
            Log.d("verbose", TAG + " error creating Condition instance shortText is null")
            Log.d(TAG, " error creating Condition instance shortText is null")
        }
        if (deduplicationKey == null) {
            Log.d("verbose", TAG + " error creating Condition instance deduplicationKey is null")
            Log.d(TAG, " error creating Condition instance deduplicationKey is null")
        }


        // status is not required and period cannot be null, so a record without status or dates
        // still yields a Condition. careServiceId was defaulted earlier, so that test cannot fail.
        if (id == null || resourceType == null || coding == null
                || type == null || careServiceId == null || text == null || shortText == null || deduplicationKey == null) {

            val message = " error creating Condition instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,deduplicationKey was null "
            Log.d("verbose", TAG + message)
            Log.d(TAG, "error creating Condition instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,deduplicationKey was null")
            return null
        }
        // warnings, provider, organization and medlineLookup are passed through as they are, and
        // each may be null.
        val condition = Condition(id, careServiceId, status, null, resourceType, null, null, period, provider, organization, coding, type, text,
                shortText, deduplicationKey, warnings, medlineLookup)
        if (api.isVerbose()) {
            Log.d("verbose", "created condition!")
            Log.d(TAG, "created condition!")
        }
        return condition


    }


    companion object {
        /**
         * The simple class name serves as the log tag and as the prefix on messages sent under the
         * shared "verbose" tag.
         */
        val TAG:String = ConditionFactory::class.java.simpleName
    }

}
