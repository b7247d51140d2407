/*
 * Turns one server-decoded allergy record into an AllergyIntolerance health object, or returns
 * null when required data is missing. The resource JSON supplies status, resourceType, the billing
 * or service period and the input for the provider lookup. The server code object supplies id,
 * type, coding and a nested decodedObject with text, shortText, deduplicationKey and an optional
 * medline lookup. create reads each field into a nullable local and logs the missing ones, then
 * runs everything through one combined null check before it builds the model. The care service id
 * and the provider both come from api.medicareApi and are read fresh on each call.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.AllergyIntolerance
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Keeps only the Api reference, which it uses for the verbose flag and the medicareApi lookups, so
 * repeated create calls share no per-record state.
 */
class AllergyIntoleranceFactory(var api: Api) {
    /**
     * Returns null when decodedObject or any required field is absent; npis is only handed on to
     * the care team lookups.
     */
    fun create(npis:JSONObject,resourceJson: JSONObject, serverCodeObject: JSONObject):HealthObject? {
        
        if (api.isVerbose) {
            Log.d("verbose", TAG +"building allergy")
            Log.d(TAG, "building allergy")
        }
         // The id comes from the server code object, not the resource JSON, and a missing id only
         // fails at the combined check further down.
         val id = if (serverCodeObject.has(OutputModelConstants.id)) serverCodeObject.getString(OutputModelConstants.id) else null
        if (api.isVerbose) {
            Log.d(TAG, "--------------START------------------------------------")
            Log.d("verbose", TAG + "id=" + id)
            Log.d(TAG, "id=" + id)
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose", TAG + "resourceJson=" + resourceJson)
            Log.d(TAG, "resourceJson=" + resourceJson)
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose", TAG + "serverCodeObject=" + serverCodeObject)
            Log.d(TAG, "serverCodeObject=" + serverCodeObject)
            Log.d(TAG, "--------------------------------------------------")
        }

        val decodedObject: JSONObject
        // text, shortText and deduplicationKey all live in decodedObject, so without it the later
        // check could never pass; returning here skips the remaining parsing and lookups.
        if (!serverCodeObject.has("decodedObject")) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + ", decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        } else {
            decodedObject = serverCodeObject.getJSONObject("decodedObject")
        }

        val status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null


        // Example: billablePeriod {"end": "E"} gives start = end = "E". An empty billablePeriod
        // still yields a period with nothing copied into it. With no billablePeriod the period is
        // null, and create then returns null unless servicedPeriod supplies one.
        var dateperiod: DatePeriod? = if (resourceJson.has("billablePeriod")) {
            val jsonPeriod = resourceJson.getJSONObject("billablePeriod")
            val period: DatePeriod = DatePeriod()
            var start = false
            if (jsonPeriod.has("start")) {
                period.start = jsonPeriod.getString("start")
                start = true
            }

            var end = false
            if (jsonPeriod.has("end")) {
                period.end = jsonPeriod.getString("end")
                end = true
            }
            // a missing start or end takes the value of the other one
            if (start == false && end == true) period.start = period.end
            if (end == false && start == true) period.end = period.start
            period
        } else {
            null
        }

        // servicedPeriod replaces the billing period with a fresh DatePeriod and does no fill-in.
        // Example: billablePeriod {"start": "A"} plus servicedPeriod {"end": "B"} takes the start
        // only from servicedPeriod, so "A" is lost, the later start check fails and create returns
        // null.
        if (resourceJson.has("servicedPeriod")) {
            val jsonPeriod = resourceJson.getJSONObject("servicedPeriod")
            dateperiod = DatePeriod()
            if (jsonPeriod.has("start")) {
                dateperiod.start = jsonPeriod.getString("start")
            }
            if (jsonPeriod.has("end")) {
                dateperiod.end = jsonPeriod.getString("end")
            }
            if (api.isVerbose) {
                Log.d("verbose", "using servicedPeriod for period")
                Log.d(TAG, "servicePeriod for period")
            }
        }

        val type = if (serverCodeObject.has("type")) serverCodeObject.getString("type") else null

        // This is read on every call, so the id reflects whichever care service medicareApi holds
        // at that moment.
        val careService = api.medicareApi.careService
        // careServiceId is "Unknown" when there is no care service, so it is null only if that
        // service's id is null.
        val careServiceId: String = if (careService != null) careService.id else "Unknown"

        val text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val deduplicationKey = if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null

        // A Coding is built whenever the key exists, even if code, system and display are all
        // absent; the later check only rejects a missing coding object.
        val coding = if (serverCodeObject.has("coding")) {
            val coding = serverCodeObject.getJSONObject("coding")
            val code = if (coding.has("code")) coding.getString("code") else null
            val system = if (coding.has("system")) coding.getString("system") else null
            val display = if (coding.has("display")) coding.getString("display") else null
            Coding(system,code,display)
        }
        else
            null

        // The provider is resolved from npis and resourceJson together with careServiceId; when no
        // care service is set, the lookup receives "Unknown".
        val practitioner = api.medicareApi.careTeamUtils.getProvider(npis,resourceJson, careServiceId)
        api.medicareApi.careTeamUtils.getOrganization(npis,resourceJson,careServiceId)

        // org.json getString throws JSONException for a missing key, so a medlineLookup that lacks
        // type or url makes create throw rather than return null.
        val medline:MedlineLookup? = if(decodedObject.has("medlineLookup")) {
            val medlineLookupJson = decodedObject.getJSONObject("medlineLookup")
            MedlineLookup(medlineLookupJson.getString("type"), medlineLookupJson.getString("url"))
        } else null


        // These per-field logs run whether or not verbose is on, and they do not cover status or
        // the period, which the combined check also requires.
        if(id == null)
            Log.d("verbose",TAG + " error creating Condition instance id is null").also{ Log.d(TAG," error creating Condition instance id is null")}

        if(resourceType == null)
            Log.d("verbose",TAG + " error creating Condition instance resourceType is null").also{ Log.d(TAG," error creating Condition instance resourceType is null")}

        if(coding == null)
            Log.d("verbose",TAG + " error creating Condition instance coding is null").also{ Log.d(TAG," error creating Condition instance coding is null")}

        if(type == null)
            Log.d("verbose",TAG + " error creating Condition instance type is null").also{ Log.d(TAG," error creating Condition instance type is null")}

        if(text == null )
            Log.d("verbose",TAG + " error creating Condition instance text is null").also{ Log.d(TAG," error creating Condition instance text is null")}

        if(shortText == null )
            Log.d("verbose",TAG + " error creating Condition instance shortText is null").also{ Log.d(TAG," error creating Condition instance shortText is null")}

        if(deduplicationKey == null )
            Log.d("verbose",TAG + " error creating Condition instance deduplicationKey is null").also{ Log.d(TAG," error creating Condition instance deduplicationKey is null")}


        // Beyond the fields logged above, dateperiod with its start and status are also required here. This gate
        // is what lets the values below be used as non-null.
        if(id == null || resourceType == null || coding == null || dateperiod == null || dateperiod.start == null || status == null || type == null || careServiceId == null || text == null || shortText == null || deduplicationKey == null) {
            Log.d("verbose",TAG + " error creating AllergyIntolerance instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,period,status,deduplicationKey was null ").also{ Log.d(TAG,"error creating AllergyIntolerance instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,period,status,deduplicationKey was null")}
            return null}

        // dateperiod.start was checked above, so the !! only restates that it is non-null.
        val fhirModel = AllergyIntolerance(id,careServiceId,resourceType,dateperiod.start!!,status,practitioner,null,coding,deduplicationKey,type,text,shortText,null,null,medline)
        if (api.isVerbose) {
            Log.d("verbose", "created allergy")
            Log.d(TAG, "created allergy")
        }

        if (api.isVerbose) {
            Log.d("verbose", "created allergy!")
            Log.d(TAG, "created allergy!")
        }
        // The return type is HealthObject, so callers see the allergy through the shared base
        // type.
        return fhirModel
}


    /**
     * TAG is the logcat tag and the prefix of the messages tagged "verbose".
     */
    companion object {
  val TAG = "AllergyIntoleranceFactory"
        }
    }
