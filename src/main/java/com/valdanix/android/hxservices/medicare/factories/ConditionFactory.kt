/*
 * Turns one server-decoded condition record into a Condition health object, or returns null when
 * required data is missing. It follows the same path as the allergy factory in this package: id,
 * type, coding and decodedObject come from the server code object, and status, resourceType and
 * dates come from the resource JSON. It also parses an optional warnings array with translations,
 * keeps both ends of the period, and fills the period from up to three date sources over a
 * default. Provider and organization come from api.medicareApi.careTeamUtils, keyed by the current
 * care service id, and both are stored on the Condition.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Holds only the Api reference for its verbose flag and its medicareApi lookups; nothing is kept
 * between create calls.
 */
class ConditionFactory(var api: Api) {
    /**
     * Unlike the allergy path, status and the period are not required here: status may reach the
     * Condition as null, and the period always has a value.
     */
    fun create(npis:JSONObject,resourceJson: JSONObject, serverCodeObject: JSONObject):HealthObject? {
        
        if (api.isVerbose) {
            Log.d("verbose", TAG +"building condition")
            Log.d(TAG, "building condition")
        }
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
        // All three decoded text fields come from this object, so a record without it could never
        // pass the final check; returning now also skips the warning parsing and the care team
        // lookups.
        if (!serverCodeObject.has("decodedObject")) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + ", decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
            
        } else {
            decodedObject = serverCodeObject.getJSONObject("decodedObject")
        }

        // With no warnings key the warnings list is null, while an empty array yields an empty
        // list, so these two inputs reach the Condition as different values.
        val warningsJson = if (serverCodeObject.has("warnings")) serverCodeObject.getJSONArray("warnings") else null

        val warnings = if (warningsJson != null) {
            val ret = mutableListOf<Warning>()
            for (i in 0 until warningsJson.length()) {
                // getJSONObject throws JSONException when an element is not an object, so one
                // malformed entry aborts the whole create call.
                val warningObject = warningsJson.getJSONObject(i)
                val code = if (warningObject.has("code")) warningObject.getString("code") else null
                val text = if (warningObject.has("text")) warningObject.getString("text") else null
                val type = if (warningObject.has("type")) warningObject.getString("type") else null
                val lastUpdated = if (warningObject.has("lastUpdated")) warningObject.getString("lastUpdated") else null

                // Every key of the translations object is copied with its string value. Example:
                // {"es": "x", "fr": "y"} gives a two-entry map, and an empty object gives null
                // instead of an empty Translation.
                val translation = if (warningObject.has("translations")) {
                    val jsonTranslations: JSONObject = warningObject.getJSONObject("translations")

                    val translations = mutableMapOf<String, String>()
                    jsonTranslations.keys().forEach { key ->
                        translations[key] = jsonTranslations.getString(key)
                    }
                    if (translations.size > 0) Translation(translations) else null
                } else
                    null
                // Text is always required. Code is optional; a warning with text but no code is
                // still added.
                if(text!= null) {
                    if(api.isVerbose) Log.d("verbose","${TAG} creating Warning from ${warningObject}").also{Log.d("verbose"," creating Warning from ${warningObject}")}
                    ret.add(
                        Warning(text!!, code, type, lastUpdated, translation)
                    )
                }
                else {
                    // Entries without text are dropped and logged whether or not verbose is on, so
                    // the list can be shorter than the array.
                    Log.d("verbose","not adding warning, missing one of text, code" +"${warningObject}").also{ Log.d(TAG,"not adding warning, missing one of text,code, ${warningObject}")}
                }
            }
            ret
        } else null


        val status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null


        // The period is created up front and is never null; both ends start at
        // CommonConstants.beginningOfTime and keep that value when no date source is present.
        val period = DatePeriod()

        period.start =CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime

        // Later sources overwrite earlier ones in this order: billablePeriod first, then
        // servicedPeriod, then servicedDate.
        if(resourceJson.has("billablePeriod")) {
            val jsonPeriod = resourceJson.getJSONObject("billablePeriod")
                var start = false
              if(jsonPeriod.has("start") ) {
                  period.start = jsonPeriod.getString("start")
                  start = true
              }

              var end = false
             if(jsonPeriod.has("end") ) {
                 period.end = jsonPeriod.getString("end")
                 end = true
             }

             // a missing start or end takes the value of the other one
             if(start == false && end == true) period.start = period.end
             if(end == false && start == true) period.end = period.start

        }

        // Unlike the allergy path, this writes into the same period, so only the ends present here
        // change. Example: billablePeriod {"start": "A"} gives A..A, and servicedPeriod {"end":
        // "B"} then turns it into A..B.
        if (resourceJson.has("servicedPeriod")) {
            val jsonPeriod = resourceJson.getJSONObject("servicedPeriod")
            if (jsonPeriod.has("start")) {
                period.start = jsonPeriod.getString("start")
            }
            if (jsonPeriod.has("end")) {
                period.end = jsonPeriod.getString("end")
            }
            if (api.isVerbose) {
                Log.d("verbose", "using servicedPeriod for period")
                Log.d(TAG, "servicePeriod for period")
            }
        }

        // A single servicedDate wins over both periods: with servicedDate "C" the result is C..C
        // whatever came before.
        if (resourceJson.has("servicedDate")) {
            val date = resourceJson.getString("servicedDate")
                period.start = date
                period.end = date
                if (api.isVerbose) {
                    Log.d("verbose", "using serviceDate as period")
                    Log.d(TAG, "using serviceDate as period")
                }
            }




        val type =
        if (serverCodeObject.has("type"))
            serverCodeObject.getString("type")
        else null

        val careService = api.medicareApi.careService
        // careServiceId falls back to "Unknown" when there is no care service, so its check below
        // fails only on a null service id.
        val careServiceId: String = if (careService != null) careService.id else "Unknown"

        val text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val deduplicationKey = if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null

        // A Coding is built whenever the coding key exists, even with code, system and display all
        // absent; only a missing coding object fails the check below.
        val fhircoding = if (serverCodeObject.has("coding")) {
            val coding = serverCodeObject.getJSONObject("coding")
            val code = if (coding.has("code")) coding.getString("code") else null
            val system = if (coding.has("system")) coding.getString("system") else null
            val display = if (coding.has("display")) coding.getString("display") else null
            Coding(system,code,display)
        }
        else
            null


        val practitioner = api.medicareApi.careTeamUtils.getProvider(npis,resourceJson, careServiceId)
        // The organization is resolved with the same npis, resourceJson and careServiceId as the
        // provider and is stored on the Condition next to it.
        val organization = api.medicareApi.careTeamUtils.getOrganization(npis,resourceJson,careServiceId)

        // org.json getString throws for a missing key, so a medlineLookup without type or url
        // makes create throw instead of returning null.
        val medline:MedlineLookup? = if(decodedObject.has("medlineLookup")) {
            val medlineLookupJson = decodedObject.getJSONObject("medlineLookup")
            MedlineLookup(medlineLookupJson.getString("type"), medlineLookupJson.getString("url"))
        } else null


        // These logs run whether or not verbose is on and name each missing required field before
        // the combined check.
        if(id == null)
            Log.d("verbose",TAG + " error creating Condition instance id is null").also{ Log.d(TAG," error creating Condition instance id is null")}

        if(resourceType == null)
            Log.d("verbose",TAG + " error creating Condition instance resourceType is null").also{ Log.d(TAG," error creating Condition instance resourceType is null")}

        if(fhircoding == null)
            Log.d("verbose",TAG + " error creating Condition instance coding is null").also{ Log.d(TAG," error creating Condition instance coding is null")}

        if(type == null)
            Log.d("verbose",TAG + " error creating Condition instance type is null").also{ Log.d(TAG," error creating Condition instance type is null")}

        if(text == null )
            Log.d("verbose",TAG + " error creating Condition instance text is null").also{ Log.d(TAG," error creating Condition instance text is null")}

        if(shortText == null )
            Log.d("verbose",TAG + " error creating Condition instance shortText is null").also{ Log.d(TAG," error creating Condition instance shortText is null")}

        if(deduplicationKey == null )
            Log.d("verbose",TAG + " error creating Condition instance deduplicationKey is null").also{ Log.d(TAG," error creating Condition instance deduplicationKey is null")}


        // Any failure returns null with no partial object, and the warnings and medline parsed
        // above are discarded.
        if(id == null || resourceType == null || fhircoding == null || type == null || careServiceId == null || text == null || shortText == null || deduplicationKey == null) {
            Log.d("verbose",TAG + " error creating Condition instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,deduplicationKey was null ").also{ Log.d(TAG,"error creating Condition instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,deduplicationKey was null")}
            return null}

        // The Condition receives the full period, both care team results and the warnings list,
        // which may be null, empty or shorter than the array.
        val fhirModel = Condition(id,careServiceId,status,null,resourceType,null,null,period,practitioner,organization,fhircoding,type,text,shortText,deduplicationKey,warnings,medline)
        if (api.isVerbose) {
            Log.d("verbose", "created condition!")
            Log.d(TAG, "created condition!")
        }
        return fhirModel
    }


    companion object {
  /**
   * Used as the logcat tag and as the prefix on the messages tagged "verbose".
   */
  val TAG = "ConditionFactory"
        }
    }
