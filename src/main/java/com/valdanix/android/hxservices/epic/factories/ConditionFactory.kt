/*
 * Turns one condition record into a Condition health object, or returns null when required data is
 * missing. create reads the resource JSON, the server wrapper with its nested "decodedObject", and
 * the full response, which must contain a "resolved_providers" object. Warnings in decodedObject
 * are parsed from either of two entry shapes. The provider comes from api.epicApi and may be
 * replaced through ProviderFactory, and the period is picked from the onset date, the recorded
 * date or a fixed default. A Condition is built only if all required fields pass one combined
 * check.
 */
package com.valdanix.android.hxservices.epic.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class ConditionFactory(var api: Api) {
    private val TAG = "ConditionFactory"
    /**
     * Returns null when id, provider, resourceType, dateRecorded, coding, type, text, shortText or
     * deduplicationKey is missing. Status, verificationStatus, onsetDate, warnings and
     * medlineLookup may be null. A missing "decodedObject" or "resolved_providers", or a malformed
     * warnings, coding or medlineLookup value, throws a JSONException instead.
     */
    fun create(resourceJson: JSONObject, serverObject: JSONObject, responseJsonObj: JSONObject) : HealthObject?{
        // fails early when the response carries no resolved providers
        responseJsonObj.getJSONObject("resolved_providers")
        if (api.isVerbose){
            Log.d("verbose","$TAG building condition create(resourceJson: JSONObject, parsedObject: JSONObject, serverObject: JSONObject)")
            Log.d(TAG,"building condition")}
        // Unlike the other resource fields, id is taken from serverObject under the
        // OutputModelConstants.id key rather than from resourceJson.
        var id = if (serverObject.has(OutputModelConstants.id)){ serverObject.getString(OutputModelConstants.id)} else{null}
        val decodedObject = serverObject.getJSONObject("decodedObject")
        var warnings: MutableList<Warning>? = null
        // Once "warnings" exists, the list is non-null even if every entry is rejected, so the
        // Condition can carry an empty list rather than null.
        if (decodedObject.has("warnings")) {
            warnings = mutableListOf()
            val warnings_list = decodedObject.getJSONArray("warnings")
            for (i in 0 until warnings_list.length()) {
                val current = warnings_list.getJSONObject(i)
                var text: String? = null
                var code: String? = null
                var type: String? = null
                var lastUpdated: String? = null
                var translations: Translation? = null

                // An entry is read as a code-style warning if it has "code", otherwise as a
                // QOF-style warning if it has "qof_id". An entry with both is treated as
                // code-style, and one with neither is dropped without any log line.
                if (current.has("code")){
                    val warning_obj = warnings_list.getJSONObject(i)

                    if (warning_obj.has("code")) {
                        code = warning_obj.getString("code")
                    }
                    if (warning_obj.has("text")) {
                        text = warning_obj.getString("text")
                    }
                    if (warning_obj.has("type")) {
                        type = warning_obj.getString("type")
                    }
                    if (warning_obj.has("lastUpdated")) {
                        lastUpdated = warning_obj.getString("lastUpdated")
                    }
                    // Every key of the translations object is copied into the map as a string. An
                    // empty object yields no Translation, so translations stays null rather than
                    // wrapping an empty map.
                    if (warning_obj.has("translations")) {
                        val translations_obj = warning_obj.getJSONObject("translations")
                        val translation_map = HashMap<String, String>()
                        val keys = translations_obj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            translation_map[key] = translations_obj.getString(key)
                        }
                        if (translation_map.size > 0){
                            translations = Translation(translation_map)}
                    }
                    // A warning needs both text and code, while type, lastUpdated and translations
                    // are optional. For example, {"code":"X","type":"t"} has no text, so it is
                    // logged and skipped.
                    if (text != null && code != null) {
                        if (api.isVerbose){
                            Log.d("verbose","$TAG creating Warning from $warning_obj")
                            Log.d("verbose", " creating Warning from $warning_obj")}
                        warnings.add(Warning(text!!, code, type, lastUpdated, translations))
                    } else {
                        Log.d("verbose", "not adding warning, missing one of text, code$warning_obj")
                        Log.d(TAG, "not adding warning, missing one of text,code, $warning_obj")
                    }
                } else if (current.has("qof_id")){
                    val warning_obj = warnings_list.getJSONObject(i)

                    // QOF entries map qof_id to code, qof_display to text, and the snake-case
                    // last_updated to lastUpdated. They carry no type, so null is passed for it.
                    if (warning_obj.has("qof_id")) {
                        code = warning_obj.getString("qof_id")
                    }
                    if (warning_obj.has("qof_display")) {
                        text = warning_obj.getString("qof_display")
                    }
                    if (warning_obj.has("last_updated")) {
                        lastUpdated = warning_obj.getString("last_updated")
                    }
                    if (warning_obj.has("translations")) {
                        val translations_obj = warning_obj.getJSONObject("translations")
                        val translation_map = HashMap<String, String>()
                        val keys = translations_obj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            translation_map[key] = translations_obj.getString(key)
                        }
                        if (translation_map.size > 0){
                            translations = Translation(translation_map)}
                    }
                    if (code != null && text != null) {
                        if (api.isVerbose){
                            Log.d("verbose","$TAG creating Warning from $warning_obj")
                            Log.d("verbose", " creating Warning from $warning_obj")}
                        warnings.add(Warning(text!!, code, null, lastUpdated, translations))
                    } else {
                        Log.d("verbose", "not adding warning, missing one of text, code$warning_obj")
                        Log.d(TAG, "not adding warning, missing one of text,code, $warning_obj")
                    }
                }
            }
        }
        val clinicalStatus = if (resourceJson.has("clinicalStatus")){resourceJson.getString("clinicalStatus")} else {null}
        // "status" takes precedence over "clinicalStatus" when both are present
        val status = if (resourceJson.has("status")){resourceJson.getString("status")} else {clinicalStatus}
        val verificationStatus = if (resourceJson.has("verificationStatus")){resourceJson.getString("verificationStatus")} else {null}
        val resourceType = if (resourceJson.has("resourceType")){resourceJson.getString("resourceType")} else {null}
        var type: String? = null
        if (serverObject.has("type")){type = serverObject.getString("type")}
        val careService = api.epicApi.getCareService()
        var sourceId = ""
        careService?.let {
            sourceId = it.id
        }?: run {
            sourceId = "Unknown"
        }
        var text: String? = null
        if (decodedObject.has("text")){text = decodedObject.getString("text")}
        var shortText: String? = null
        if (decodedObject.has("shortText")){shortText = decodedObject.getString("shortText")}
        var deduplicationKey: String? = null
        if (decodedObject.has("deduplicationKey")){deduplicationKey = decodedObject.getString("deduplicationKey")}
        var coding: Coding? = null
        if (serverObject.has("coding")){
            val codingObj = serverObject.getJSONObject("coding")
            val code = if (codingObj.has("code")) codingObj.getString("code") else null
            val system = if (codingObj.has("system")) codingObj.getString("system") else null
            val disp = if (codingObj.has("display")) codingObj.getString("display") else null
            coding = Coding(system,code,disp)
        }
        // The provider starts as the one epicApi resolves from the resource. When "provider_npi"
        // is present and ProviderFactory returns a non-null object, that result replaces it, and
        // the cast throws a ClassCastException if the result is not a Provider.
        var provider = api.epicApi.getEmrProvider(resourceJson,sourceId)
        if (resourceJson.has("provider_npi")){
            val providerFactory = ProviderFactory(api)
            val parsedEmrProvider = providerFactory.create(resourceJson, responseJsonObj)
            parsedEmrProvider?.let {
                provider = it as Provider
            }
        }
        // dateRecorded is kept exactly as read, without trimDateStr, while onsetDateTime below is
        // trimmed.
        var dateRecorded: String? = null
        if (resourceJson.has("dateRecorded")){
            dateRecorded = resourceJson.getString("dateRecorded")
            if (api.isVerbose){
                Log.d("verbose","found dateRecorded")
                Log.d(TAG,"found dateRecorded")}
        }
        var onsetDate: String? = null
        if (resourceJson.has("onsetDateTime")) {
            val onsetDateTime = resourceJson.getString("onsetDateTime")
            onsetDate = onsetDateTime.trimDateStr()
            if (api.isVerbose) {
                Log.d("verbose", "found onsetDateTime using as onsetDate")
                Log.d(TAG, "found onsetDateTime using as onsetDate")
            }
        }
        // Precedence runs from the trimmed onset date, to the raw recorded date, to
        // CommonConstants.beginningOfTime, and each branch sets start and end to the same value. A
        // resource with both onsetDateTime and dateRecorded gets its period from the onset, while
        // dateRecorded is still passed to the Condition separately.
        val period: DatePeriod = if (onsetDate != null){
            val dp = DatePeriod()
            dp.start = onsetDate
            dp.end = onsetDate
            dp
        } else if (dateRecorded != null) {
            val dp = DatePeriod()
            dp.start = dateRecorded
            dp.end = dateRecorded
            dp
        } else {
            val dp = DatePeriod()
            dp.start = CommonConstants.beginningOfTime
            dp.end = CommonConstants.beginningOfTime
            dp
        }
        var medlineLookup: MedlineLookup? = null
        // A medlineLookup object must hold both "type" and "url". If either is missing, the call
        // throws instead of leaving medlineLookup null.
        if (decodedObject.has("medlineLookup")) {
            val medlineLookupObj = decodedObject.getJSONObject("medlineLookup")
            medlineLookup = MedlineLookup(medlineLookupObj.getString("type"), medlineLookupObj.getString("url"))
        }
        // All of these fields are tested together, so the error log in the else branch cannot say
        // which one was null.
        if (id != null && provider != null && resourceType != null && dateRecorded != null && coding != null
            && type != null && sourceId != null && text != null && shortText != null && deduplicationKey != null) {
            // Arguments are positional and must follow the Condition constructor order; the value
            // after provider is null for every record.
            val condition = Condition(
                id,
                sourceId,
                status,
                verificationStatus,
                resourceType,
                dateRecorded,
                onsetDate,
                period,
                provider,
                null,
                coding,
                type,
                text,
                shortText,
                deduplicationKey,
                warnings,
                medlineLookup
            )
            if (api.isVerbose) {
                Log.d("verbose", "created condition")
                Log.d(TAG, "created condition")
            }
            return condition
        } else {
            Log.d(
                "verbose",
                "$TAG error creating Condition instance\n" +
                        " one of id,resourceType,dateRecorded,coding\ntype,sourceid, text,shortText,deduplicationKey" +
                        " was null "
            )
            Log.d(
                TAG,
                "error creating Condition " +
                        "instance\n one of id,resourceType,dateRecorded,coding\n" +
                        "type,sourceid, text,shortText,deduplicationKey was null"
            )
            return null
        }
    }
}
