/*
 * Turns one raw medication record into a Medication health object, using a server code entry for
 * its decoded text, warnings, type and coding, and a response object for provider lookup. create
 * reads the record's id, status, resource type and dates, and the decoded entry's text, short
 * text, lookup and deduplication key. It then adds optional parts: warnings, a provider found by
 * NPI in the resolved providers map, a facility organization, and dosage instructions from the
 * shared Api. It returns null as soon as the decoded entry is missing or a required field stays
 * unset. The Api instance is the only state kept between calls; it gates verbose logging and
 * supplies the care service id.
 */
package com.valdanix.android.hxservices.humana.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.public_models.fhirr2.DosageInstruction
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the Api that create relies on for verbosity checks, the current care service, provider
 * building and dosage instructions; the same instance is handed to each ProviderFactory it makes.
 */
class MedicationFactory(var api: Api){
    private val TAG = "MedicationFactory"

    /**
     * obj is the medication record, serverCodeObject the code entry matched to it, and
     * responseJsonObj the whole response; the result is null whenever a required field is absent,
     * while malformed required keys raise JSONException instead.
     */
    fun create(obj: JSONObject, serverCodeObject:JSONObject, responseJsonObj:JSONObject):HealthObject?{

        // The returned object is discarded, but getJSONObject still throws JSONException if
        // "codes" is absent, so the response must carry it.
        responseJsonObj.getJSONObject("codes")
        // Also required; it maps provider ids to provider JSON and is consulted only when the
        // record has provider_npi.
        val resolvedProviders = responseJsonObj.getJSONObject("resolved_providers")
        if (api.isVerbose()) {
            Log.d("verbose", "${TAG} building medication")
            Log.d(TAG, "building medication")
        }
        var id:String? = null
        var text:String? = null
        var status:String? = null
        var resourceType:String? = null
        var shortText:String? = null
        var medlineLookup:MedlineLookup? = null
        var effectivePeriod:DatePeriod? = null
        var warnings:MutableList<Warning>? = null
        var deduplicationKey:String? = null
        var coding:Coding? = null
        var type:String? = null
        var organization:Organization? =null



        if(obj.has("id")){
            id = obj.getString("id")
        }

        // The empty object is never used past this check, because a missing decodedObject returns
        // null before any other field is read.
        var decodedObject:JSONObject = JSONObject()
        if(serverCodeObject.has("decodedObject")){
            decodedObject = serverCodeObject.getJSONObject("decodedObject")
        }
        else{
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG}, decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }

        // warnings stays null when the key is absent, and becomes an empty list when the key is
        // present but no entry qualifies.
        if(decodedObject.has("warnings")){
            warnings = mutableListOf<Warning>()
            var warningArray:JSONArray = decodedObject.getJSONArray("warnings")
            for (i in 0 until warningArray.length()){
                var warningObj = warningArray.getJSONObject(i)
                var code:String? = null
                var text:String? = null
                var type:String? = null
                var lastUpdated:String? = null
                var translations:Translation? = null

                if(warningObj.has("code")){
                    code = warningObj.getString("code")
                }
                if(warningObj.has("text")){
                    text = warningObj.getString("text")
                }
                if(warningObj.has("type")){
                    type = warningObj.getString("type")
                }
                if(warningObj.has("lastUpdated")){
                    lastUpdated = warningObj.getString("lastUpdated")
                }
                // An empty translations object leaves translations null rather than wrapping an
                // empty map.
                if(warningObj.has("translations")){
                    val translationsObj = warningObj.getJSONObject("translations")
                    val translations_map = mutableMapOf<String, String>()
                    for (key in translationsObj.keys()){
                        translations_map[key]= translationsObj.getString(key)
                    }
                    if (translations_map.size >0){
                        translations = Translation(translations_map)
                    }

                }
                // A warning is kept only with both text and code; type, lastUpdated and
                // translations may each be null, and a skipped warning does not stop the
                // medication from being built.
                if (text == null || code == null) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "not adding warning, missing one of text, code" + warningObj)
                        Log.d(TAG, "not adding warning, missing one of text,code, " + warningObj)
                    }
                }
                else{
                    if (api.isVerbose()) {
                        Log.d("verbose", "${TAG} creating Warning from " + warningObj)
                        Log.d("verbose", " creating Warning from " + warningObj)
                    }
                    warnings.add(Warning(text,code,type,lastUpdated,translations))
                }

            }
        }


        if(obj.has("status")){
            status = obj.getString("status")
        }
        if(obj.has("resourceType")){
            resourceType = obj.getString("resourceType")
        }



        // These placeholder dates survive when neither effectivePeriod nor authoredOn is present;
        // if only start or only end is given, the other side keeps its placeholder.
        effectivePeriod = DatePeriod("1930-01-01","1930-01-01")
        if(obj.has("effectivePeriod")){
            val effectivePeriodJsonObject = obj.getJSONObject("effectivePeriod")
            if(effectivePeriodJsonObject.has("start")){
                val start = effectivePeriodJsonObject.getString("start")
                effectivePeriod.start = start.trimDateStr()
            }
            if(effectivePeriodJsonObject.has("end")){
                val end = effectivePeriodJsonObject.getString("end")
                effectivePeriod.end = end.trimDateStr()
            }

        }

        // authoredOn runs after effectivePeriod, so when both exist it overwrites both ends and
        // the period collapses to the single authored day.
        if(obj.has("authoredOn")){
            var dateStr = obj.getString("authoredOn")
            var authoredOn = dateStr.trimDateStr()
            effectivePeriod.start = authoredOn
            effectivePeriod.end = authoredOn

        }

        // Falls back to "Unknown" when no care service is set; this value becomes the sourceId of
        // both the medication and the organization.
        var sourceId = "Unknown"
        api.humanaApi.getCareService()?.let{
            sourceId = it.id
        }

        if(decodedObject.has("text")){
            text = decodedObject.getString("text")
        }

        if(decodedObject.has("shortText")){
            shortText = decodedObject.getString("shortText")
        }
        // Once medlineLookup is present, both type and url must be in it, otherwise getString
        // throws JSONException.
        if(decodedObject.has("medlineLookup")){
            val medlineLookupJsonObject = decodedObject.getJSONObject("medlineLookup")
            val type = medlineLookupJsonObject.getString("type")
            val url = medlineLookupJsonObject.getString("url")
            medlineLookup = MedlineLookup(type,url)

        }

        if(decodedObject.has("deduplicationKey")){
            deduplicationKey = decodedObject.getString("deduplicationKey")

        }

        // type and coding come from the server code entry, not from the record, and both are
        // required further down.
        if(serverCodeObject.has("type")){
            type = serverCodeObject.getString("type")
        }
        // A Coding is built whenever the key exists, even with code, system and display all null,
        // so the later null check only rejects a missing coding key.
        if(serverCodeObject.has("coding")){
            Log.d("verbose", "checking coding")
            val codingJsonObject = serverCodeObject.getJSONObject("coding")
            var code:String? = null
            var system:String? = null
            var display:String? = null
            if (codingJsonObject.has("code")){
                code = codingJsonObject.getString("code")
            }
            Log.d("verbose", "checking system")
            if(codingJsonObject.has("system")){
                system = codingJsonObject.getString("system")
            }
            Log.d("verbose", "checking display")
            if(codingJsonObject.has("display")){
                display = codingJsonObject.getString("display")
            }
            Log.d("verbose", "creating coding object")
            coding = Coding(system,code,display)

        }

        var provider: Provider? = null

        // A provider id that is missing from resolved_providers leaves provider null; the
        // medication is still built without one.
        if (obj.has("provider_npi")) {
            val providerId = obj.getString("provider_npi")
            if (resolvedProviders.has(providerId)) {
                val providerObj = resolvedProviders.getJSONObject(providerId)
                provider = ProviderFactory(api).create(providerObj)
            }
        }


        if(obj.has("facility")){
            val facility = obj.getJSONObject("facility")

            if(facility.has("sequence")){
                // The parsed number is discarded, but a non-numeric sequence still throws
                // NumberFormatException out of create.
                Integer.parseInt(facility.getString("sequence"))
            }
            if(facility.has("roleCode")){
                // Values are unused; roleDisplay may be absent even when roleCode is present.
                facility.optString("roleDisplay")
                facility.getString("roleCode")
            }
            // This local coding shadows the outer one, so facility coding feeds only the
            // organization and never the medication's coding.
            var coding = Coding()

            if(facility.has("coding")){
                val codingObj:JSONObject = facility.getJSONObject("coding")
                // code and display are read only when system is present; a facility coding without
                // system yields no organization.
                if(codingObj.has("system")){
                    coding.system = codingObj.getString("system")
                    if(codingObj.has("code")){
                        coding.code = codingObj.getString("code")
                    }
                    if(codingObj.has("display")){
                        coding.display = codingObj.getString("display")
                    }
                    val code = coding.code
                    val display = coding.display
                    // Both code and display are needed; for example, a coding with system and code
                    // but no display leaves organization null.
                    if(code!=null && display != null){
                        // The organization shares the medication's sourceId, so when no care
                        // service is set both carry "Unknown".
                        organization = Organization(OutputModelConstants.organization,display, null,null,null,null,null,null,null,null,null,null,sourceId,code)
                    }

                }
            }

        }

        // Dosage instructions are taken from the raw record through the shared Api and are fetched
        // before the required-field checks, so this call runs even for records that are then
        // rejected.
        val emrDosageIntructions:List<DosageInstruction>? = api.epicApi.getEmrDosageIntructions(obj)
        if (api.isVerbose()) {
            Log.d("verbose", "${TAG} creating medication from" + obj)
            Log.d(TAG, "creating medication from" + obj)
        }

        // The required checks run in a fixed order, id, text, shortText, coding, type, status,
        // deduplicationKey, resourceType, and the first missing one returns null.
        if (id == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} id is null")
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if (text == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} text is null")
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if( shortText == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} shortText is null")
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        Log.d("verbose", "checking coding")
        if (coding == null){
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} the coding is null")
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if(type == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} type is null")
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if(status == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} status is null")
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if(deduplicationKey == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} deduplicationKey is null")
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if(resourceType == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} resourceType is null")
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }

        // Every value passed here is non-null except dosageInstructions, provider, organization,
        // warnings and medlineLookup, which may each be null; period is never null because of the
        // placeholder.
        val medication = Medication(
            id = id,
            sourceId = sourceId,
            text = text,
            resourceType = resourceType,
            shortText = shortText,
            status = status,
            dosageInstructions = emrDosageIntructions,
            period = effectivePeriod,
            provider = provider,
            organization = organization,
            coding = coding,
            warnings = warnings,
            deduplicationKey = deduplicationKey,
            type = type,
            medlineLookup= medlineLookup
        )

        if (api.isVerbose() == true) {
            Log.d("verbose", "${TAG} create() created medication!")
            Log.d(TAG, " create() created medication!")
        }


        if(api.isVerbose()==true){
            Log.d("verbose", "created condition")
            Log.d(TAG, "created condition")
        }

        // The medication is returned typed as HealthObject, so callers see it through the common
        // health object type.
        return medication
    }


}
