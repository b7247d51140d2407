/*
 * Builds one Medication health object from three JSON inputs. The server entry supplies the id,
 * sequence number, decoded text, coding, type and optional warnings. The resource JSON supplies
 * status, dates and an item array, which is searched for the entry with the same sequence. The NPI
 * lookup is used through FhirR2Utils to build the provider and organization. create returns null
 * when the server entry has no sequence or decodedObject, when no item matches, or when a required
 * field is missing. Verbose messages depend on api.isVerbose, but the per-field missing messages
 * and the skipped-warning message are always logged.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Keeps only the Api and a log tag, with no per-call state, so repeated create calls on one
 * instance do not affect each other.
 */
class MedicationFactory(
    var api: Api
){
    private val TAG = "MedicationFactory"
    /**
     * Returns a Medication, or null when the inputs do not supply every required field; JSON
     * lookups that use getJSONArray or unchecked getString can throw instead.
     */
    fun create(
        npis: JSONObject,
        resourceJson: JSONObject,
        serverObject: JSONObject) : HealthObject? {

        // A new FhirR2Utils is made on each call, bound to the same api, and is used only for
        // provider and organization building.
        val fhirutils = FhirR2Utils(api)
        if(api.isVerbose) {Log.d("verbose","${TAG} create()")}
        if(api.isVerbose) {Log.d(TAG, "create()")}
        // The id is taken from the server entry, not from resourceJson. A null id is carried along
        // and only causes rejection at the final required-field check.
        val id =
            if(serverObject.has(OutputModelConstants.id))
                serverObject.getString(OutputModelConstants.id)
            else null
        // This block only logs, and only when verbose; the next line returns null whether or not
        // verbose is on.
        if(!serverObject.has("sequence") && api.isVerbose) {
            Log.d("verbose","${TAG} no sequence number create() for id=${id}")
            Log.d(TAG, "no sequence number aborting create() for id=${id}")
        }
        if(!serverObject.has("sequence")) return null
        // The sequence links this server entry to one entry of resourceJson's item array. It is
        // only read once it is known to be present.
        val seq = serverObject.getInt("sequence")


        if(api.isVerbose) {Log.d(TAG, "--------------START------------------------------------")}

        if(api.isVerbose) {Log.d("verbose","${TAG}id=${id}")}
        if(api.isVerbose) { Log.d(TAG, "id=${id}")}
        if(api.isVerbose) {Log.d(TAG, "--------------------------------------------------")}
        if(api.isVerbose) {Log.d("verbose","${TAG} resourceJson=${resourceJson}")}
        if(api.isVerbose) {Log.d(TAG, "resourceJson=${resourceJson}")}
        if(api.isVerbose) {Log.d(TAG, "--------------------------------------------------")}
        if(api.isVerbose) {Log.d("verbose","${TAG} serverCodeObject=${serverObject}")}
        if(api.isVerbose) {Log.d(TAG, "serverCodeObject=${serverObject}")}
        if(api.isVerbose) {Log.d(TAG, "--------------------------------------------------")}
        // decodedObject is required because text, shortText and deduplicationKey are all read from
        // it, so a missing object ends create early.
        if(!serverObject.has("decodedObject")) {
            if(api.isVerbose) {Log.d("verbose","${TAG}, decodedObject missing in serverObject")}
            if(api.isVerbose) Log.d(TAG,"create() decodedObject missing in serverObject")
            return null
        }


        val decodedObject =
            serverObject.getJSONObject("decodedObject")
        // warnings stays null when the server entry has no warnings key. It becomes an empty list
        // when the key exists but no element has text. Either value is passed to Medication as it
        // is.
        var warnings: MutableList<Warning>? = null
        if(serverObject.has("warnings")) {
            warnings = mutableListOf()
            val warningsArray = serverObject.getJSONArray("warnings")
            val len = warningsArray.length()
            // For an empty array len is 0, so 0..-1 is an empty range and the loop body never
            // runs.
            for(i in 0..len-1) {
                // Each array element must be a JSONObject, or getJSONObject throws a JSONException
                // that leaves create.
                val entry = warningsArray.getJSONObject(i)
                val code = if(entry.has("code")) entry.getString("code") else null
                val text = if(entry.has("text")) entry.getString("text") else null
                val type = if(entry.has("type")) entry.getString("type") else null
                val lastUpdate = if(entry.has("lastUpdated")) entry.getString("lastUpdated") else null

                var translation: Translation? = null
                // Every key of the translations object is copied with its string value. An empty
                // object leaves translation null rather than an empty Translation.
                if(entry.has("translations")) {
                    val translationObj = entry.getJSONObject("translations")
                    val translations = mutableMapOf<String, String>()
                    val iter = translationObj.keys()
                    while(iter.hasNext()) {
                        val k = iter.next()
                        translations.put(k, translationObj.getString(k))
                    }
                    if(translations.size > 0)
                        translation = Translation(translations)
                }

                // An entry needs text; its code is optional.
                if(text != null) {
                    if(api.isVerbose) {
                        Log.d("verbose", "${TAG} creating Warning from ${entry}")
                        Log.d("verbose", " creating Warning from ${entry}")
                    }
                    // text is known to be non-null in this branch, so the assertion cannot fail
                    // here.
                    val warning = Warning(text!!, code, type, lastUpdate, translation)
                    warnings.add(warning)
                } else {
                    // Unlike the other messages, this skip message is logged even when verbose is
                    // off.
                    Log.d("verbose", "${TAG} not adding warning, missing one of text, code${entry}")
                    Log.d(TAG, "not adding warning, missing one of text,code, ${entry}")
                }
            }
        }

        var status = "Unknown"

        if(resourceJson.has("status"))
            status = resourceJson.getString("status")

        // getJSONArray throws if item is missing or is not an array, and that exception propagates
        // to the caller.
        val items = resourceJson.getJSONArray("item")
        // resourceJson["item"] must be JSONArray
        val len = items.length()
        var item: JSONObject? = null
        // pick the item whose sequence matches the server object's sequence
        for(i in 0 .. len-1) {
            val candidate = items.getJSONObject(i)
            if(candidate.has("sequence")) {
                val s = candidate.getInt("sequence")
                if (s == seq) {
                    item = candidate
                    break
                }
            }
        }
        if(item == null) {
            if(api.isVerbose) {Log.d("verbose", "${TAG} not adding medication, missing one of ${id}")}
            if(api.isVerbose) Log.d(TAG, " not adding medication, missing one of ${id}")
            return null
        }
        // The period comes from the item's servicedDate first, which gives a one-day period with
        // start equal to end. Otherwise it comes from the resource's billablePeriod. If neither
        // exists it stays null, which later rejects the medication.
        var billablePeriod: DatePeriod? = null
        if(item.has("servicedDate")) {
            val servicedDate = item.getString("servicedDate")
            billablePeriod =
                DatePeriod(servicedDate,servicedDate)
        }
        else
        if(resourceJson.has("billablePeriod")) {
            val billablePeriodObject = resourceJson.getJSONObject("billablePeriod")
            billablePeriod = DatePeriod()
            var start = false
            if (billablePeriodObject.has("start")) {
                start = true
                billablePeriod.start = billablePeriodObject.getString("start")
            }
            var end = false
            if (billablePeriodObject.has("end")) {
                end = true
                billablePeriod.end = billablePeriodObject.getString("end")
            }
            // A single bound is copied to the missing side. If only end is present, start takes
            // the end value; if only start is present, end takes the start value. With neither
            // key, both fields keep the values DatePeriod() gives them.
            if (!start && end) billablePeriod.start = billablePeriod.end
            if (!end && start) billablePeriod.end = billablePeriod.start
        }

        val resourceType = if(resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        val type = if(serverObject.has("type")) serverObject.getString("type") else null

        // sourceId is the care service's id when medicareApi has a care service, and the literal
        // "Unknown" otherwise.
        val careService = api.medicareApi.careService
        var sourceId = "Unknown"
        if(careService != null) sourceId = careService.id

        val text = if(decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if(decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        // medlineLookup is optional. When the object is present, both type and url must exist or
        // getString throws.
        val medlineLookup =
        if(decodedObject.has("medlineLookup")) {
            val mlObj = decodedObject.getJSONObject("medlineLookup")
            val type = mlObj.getString("type")
            val url = mlObj.getString("url")
            MedlineLookup(type,url)
        } else null

        // This nullable read of status is the one checked and passed to Medication; a resource
        // without status rejects the medication.
        val status1 = if(resourceJson.has("status")) resourceJson.getString("status") else null


        var quantity: Double? = null
        if(item.has("quantity")) {
            val quantityObj = item.getJSONObject("quantity")
            if(quantityObj.has(CommonConstants.value)) {
                quantity = quantityObj.getDouble(CommonConstants.value)
            }
        }
        // Coding is built whenever the coding key exists, even if code, system and display are all
        // absent. So only a missing coding key rejects the medication.
        val coding =
        if(serverObject.has("coding")) {
            val codingObj = serverObject.getJSONObject("coding")
            val code = if(codingObj.has("code")) codingObj.getString("code") else null
            val system = if(codingObj.has("system")) codingObj.getString("system") else null
            val display = if(codingObj.has("display")) codingObj.getString("display") else null
            Coding(system, code, display)
        } else null

        val deduplicationKey = if(decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null

        if(api.isVerbose) {Log.d("verbose", "${TAG} attempting to creating medication")}
        if(api.isVerbose) Log.d(TAG, " attempting to creating medication")

        // Provider and organization are built from the NPI lookup, the server entry and sourceId.
        // They are not part of the required-field check below.
        val provider = fhirutils.buildProviderFrom(npis, serverObject, sourceId)
        val organization = fhirutils.createOrganizationFrom(npis, serverObject,sourceId)

        // These checks each log one missing field, regardless of verbose, before the combined
        // check decides the result.
        if(id == null) {
            Log.d("verbose", "${TAG} error creating Condition instance id is null")
            Log.d(TAG, " error creating Condition instance id is null")
        }
        if(resourceType == null) {
            Log.d("verbose", "${TAG} error creating Condition instance resourceType is null")
            Log.d(TAG, " error creating Condition instance resourceType is null")
        }
        if(billablePeriod == null) {
            Log.d("verbose", "${TAG} error creating Medication instance period is null")
            Log.d(TAG, " error creating Medication instance period is null")
        }
        if(coding == null) {
            Log.d("verbose", "${TAG} error creating Medication instance coding is null")
            Log.d(TAG, " error creating Medication instance coding is null")
        }
        if(type == null) {
            Log.d("verbose", "${TAG} error creating Medication instance type is null")
            Log.d(TAG, " error creating Medication instance type is null")
        }
        if(sourceId == null) {
            Log.d("verbose", "${TAG} error creating Medication instance sourceId is null")
            Log.d(TAG, " error creating Medication instance sourceId is null")
        }
        if(text == null) {
            Log.d("verbose", "${TAG} error creating Medication instance text is null")
            Log.d(TAG, " error creating Medication instance text is null")
        }
        if(shortText == null) {
            Log.d("verbose", "${TAG} error creating Medication instance shortText is null")
            Log.d(TAG, " error creating Medication instance shortText is null")
        }
        if(deduplicationKey == null) {
            Log.d("verbose", "${TAG} error creating Medication instance deduplicationKey is null")
            Log.d(TAG, " error creating Medication instance deduplicationKey is null")
        }
        if(status1 == null) {
            Log.d("verbose", "${TAG} error creating Medication instance status is null")
            Log.d(TAG, " error creating Medication instance status is null")
        }


        // All ten values must be non-null. Kotlin smart casts then let them be passed as non-null
        // arguments. Warnings, provider, organization and medlineLookup may still be null.
        if(
            id != null && sourceId != null && billablePeriod != null &&  text != null && resourceType != null &&
            shortText != null && coding != null && type != null && status1 != null && deduplicationKey != null
        ) {
            val medication =
                Medication(id,sourceId, text, resourceType, shortText ,status1,null, billablePeriod, provider, organization,coding, warnings,deduplicationKey,type,medlineLookup)
            if(api.isVerbose) {Log.d("verbose", "${TAG} create() created medication!")}
            if(api.isVerbose) Log.d(TAG, " create() created medication!")
            return medication
        }
        if(api.isVerbose) {Log.d("verbose", "${TAG } error creating medication one of id,sourceId,resourceType,shortText,coding,type,text,status,deduplicationKey is null ")}
        if(api.isVerbose) Log.d(TAG, " error creating medication one of id,sourceId,resourceType,shortText,coding,type,text,status,deduplicationKey is null ")

        // Reached only when at least one required field was null.
        return null


    }

}
