/*
 * Turns a medication JSON object into a Medication, or null when a required field is missing. Each
 * key is read only if present, so an absent key becomes null instead of an exception. Warnings,
 * the period, the coding and the medline lookup are parsed into their own models. Source id,
 * providers, organization and dosage come from api.epicApi. Everything is gathered first and then
 * checked against one required-field test before the Medication is built, so the epicApi lookups
 * run even for objects that end up rejected.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * api supplies two things: the isVerbose switch that gates every debug log, and epicApi, which
 * resolves source, provider, organization and dosage data from the same JSON.
 */
class MedicationFactory(val api:Api) {
    /**
     * Log tag; each verbose message is written twice, once under the "verbose" tag and once under
     * this one.
     */
    private val TAG = "MedicationFactory"


    /**
     * Returns null for incomplete input but does not catch JSONException, so a key whose value has
     * the wrong shape (for example a non-object "period" or a non-array "warnings") makes the call
     * throw instead of returning null.
     */
    fun create(obj: JSONObject): HealthObject? {
        if (api.isVerbose) {
            Log.d("verbose", "$TAG building medicaiton from an EXISTING json medication")
            Log.d(TAG,  "building condition")

        }

         val id = if(obj.has("id"))obj.getString("id")else null
         // Null only when the "warnings" key is absent; an array whose entries all lack text or
         // code yields an empty list, and that still counts as present.
         val warnings =
         if(obj.has("warnings")){
                val array = obj.getJSONArray("warnings")
                array?.let {
                    val warnings = ArrayList<Warning>()

                for (i in 0..it.length() - 1) {
                    // This shadows the medication obj for the rest of the loop body, so the skip
                    // and create logs below print the single warning element, not the whole
                    // medication.
                    val obj = array.getJSONObject(i)

                    val code =
                            if(obj.has("code")) obj.getString("code") else null
                    val text =
                            if(obj.has("text"))obj.getString("text")else null
                    val type =
                            if(obj.has("type"))obj.getString("type")else null
                    val lastUpdated =
                            if(obj.has("lastUpdated"))obj.getString("lastUpdated") else null
                    // Every key of the "translations" object is copied as a string into the map;
                    // an empty translations object gives a null Translation rather than an empty
                    // one.
                    val translations:Translation? =
                            if(obj.has("translations")){
                                val jsonObject = obj.getJSONObject("translations")
                                jsonObject?.let {
                                    val map = HashMap<String, String>()
                                    val keys = it.keys()
                                    keys.forEach { key ->
                                        val stringVal= key.toString()
                                        map.put(stringVal,it.getString(stringVal))
                                    }
                                    val translation:Translation? =
                                            if(map.size > 0) Translation(map) else null
                                    translation
                                }
                            }else{
                                null
                            }

                     // Warnings need both text and code; type, lastUpdated and translations may
                     // each be null.
                     if (text == null || code == null) {
                         if(api.isVerbose) {
                             Log.d("verbose", "not adding warning, missing one of text, code" + obj)
                             Log.d(TAG, "not adding warning, missing one of text,code, " + obj)
                         }

                    } else {
                         if (api.isVerbose) {
                             Log.d("verbose", "$TAG creating Warning from $obj")
                             Log.d("verbose", " creating Warning from $obj")
                         }
                         warnings.add(Warning(text, code, type, lastUpdated, translations))
                     }
                }
                    warnings
            }
        }else{
            null
        }

         val status =if(obj.has("status"))obj.getString("status") else null
         val resourceType = if(obj.has("resourceType"))obj.getString("resourceType") else null

        // Example: a period with only "end" gets start set to that same value, and one with only
        // "start" gets end copied from it. An empty period object still produces a DatePeriod,
        // which passes the null check below.
        var period:DatePeriod? = if(obj.has("period")){
            val periodObject = obj.getJSONObject("period")
            val datePeriod = DatePeriod()

            val isStart = if(periodObject.has("start")) {
                datePeriod.start = periodObject.getString("start")
                true
            } else false
            val isEnd = if(periodObject.has("end")) {
                datePeriod.end = periodObject.getString("end")
                true
            } else  false

            // a missing start or end takes the value of the other one
            if (isStart == false && isEnd == true) {
                datePeriod.start = datePeriod.end
            }
            if (isEnd == false && isStart == true) {
                datePeriod.end = datePeriod.start
            }

            datePeriod
        }else null

        val type =if(obj.has("type"))obj.getString("type") else null
        // The source id is passed on unchecked; the required-field test below does not include it.
        val sourceId =api.epicApi.getSourceId(obj)
        val text =if(obj.has("text"))obj.getString("text")else null
        val shortText = if(obj.has("shortText"))obj.getString("shortText") else null
        val short = if(obj.has("shortText"))obj.getString("shortText") else null
        // Both shortText and short are read from the "shortText" key, so s is that value, or null
        // when the key is absent.
        val s = shortText ?:short
        val deduplicationKey =if(obj.has("deduplicationKey"))obj.getString("deduplicationKey") else null

        // A Coding is built whenever the "coding" key exists, even if code, system and display are
        // all missing, so the key's presence alone satisfies the required-field check.
        val coding =if(obj.has("coding")){
            val objectCode = obj.getJSONObject("coding")
            val code =  if(objectCode.has("code"))objectCode.getString("code") else null
            val system =  if(objectCode.has("system"))objectCode.getString("system") else null
            val display =  if(objectCode.has("display"))objectCode.getString("display") else null
            Coding(system, code, display)
        }else{null}

        // Provider and organization lookups take the source id resolved above; dosage is derived
        // from the JSON alone.
        val valdanixProviders = api.epicApi.getValdanixProvider(obj,sourceId)
        val valdanixOrganization = api.epicApi.getValdanixOrganization(obj,sourceId)
        val dose = api.epicApi.getValdanixDosageInstructions(obj)

        // Both "type" and "url" are read with getString, so a medlineLookup object missing either
        // one throws JSONException rather than giving a null lookup.
        val medLineLookUp:MedlineLookup? =
                if(obj.has("medlineLookup")){
                    val lookup_obj =  obj.getJSONObject("medlineLookup")
                    val lookupType = lookup_obj.getString("type")
                    val url = lookup_obj.getString("url")
                    MedlineLookup(lookupType, url)
                }else{ null}

        if (api.isVerbose) {
            Log.d("verbose", "$TAG creating medication from$obj")
            Log.d(TAG,"creating medication from$obj")
        }
         // Required: id, short text, resourceType, coding, type, period, text, status and
         // deduplicationKey. The warnings, dosage, providers, organization and medline lookup may
         // be null.
         if(id == null || s == null || resourceType == null || s == null || coding == null ||type == null || period == null || text == null || status == null || deduplicationKey == null) {
             if(api.isVerbose) {
                 Log.d("verbose", "$TAG error creating medication one of id,sourceId,resourceType,period,shortText,coding,type,text,status,deduplicationKey is null ")
                 Log.d(TAG, " error creating medication one of id,sourceId,resourceType,period,shortText,coding,type,text,status,deduplicationKey is null ")
             }
            return null
        }

        // The argument order follows the Medication constructor, with the short text in fifth
        // position and the dosage between status and period.
        val item = Medication( id, sourceId, text,resourceType, s, status,dose,period, valdanixProviders, valdanixOrganization, coding, warnings, deduplicationKey, type,medLineLookUp)

        if (api.isVerbose) {
            Log.d("verbose", "$TAG create() created medication!")
            Log.d(TAG," create() created medication!")
        }

        if (api.isVerbose) {
            Log.d("verbose", "created condition")
            Log.d(TAG, "created condition")
        }
        return item
    }

}
