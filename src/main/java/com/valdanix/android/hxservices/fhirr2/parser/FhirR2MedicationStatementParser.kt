/*
 * Converts one MedicationStatement JSON resource into a new output object, or returns null when
 * the resource names another type. parse copies selected fields through the shared put helpers and
 * rebuilds effectivePeriod with trimmed dates. It then maps the medication concept onto a code
 * key, stamps sourceId from api's current care service, and last attaches a deleteArray of key
 * names. Each call reads api for its verbose flag and its current care service, so the output
 * depends on which care service is current at call time.
 */
package com.valdanix.android.hxservices.fhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putArray
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONObject

class FhirR2MedicationStatementParser(api: Api) : FhirR2TypeParser {
    private val TAG = "FhirR2MedicationStatementParser"
    var api: Api

    init {
        this.api = api
    }


    /**
     * Writes key's value into jsonObject as a string only when resource has that key, so an absent
     * key leaves jsonObject untouched.
     */
    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            jsonObject.put(key, resource.getString(key))
        }
    }

    /**
     * A resource with no resourceType passes the type check above but then reaches getString
     * below, which in org.json throws JSONException for a missing key. So every accepted resource
     * must carry resourceType.
     */
    override fun parse(resource: JSONObject): JSONObject? {
        if (resource.has("resourceType")) {
            val resourceType = resource.getString("resourceType")
            if (resourceType != "MedicationStatement") {
                return null
            }
        }


        val resourceType = resource.getString("resourceType")
        if (api.isVerbose) {
            Log.d("verbose", TAG + " parse()")
            Log.d(TAG, TAG + " parse()")
        }

        val jsonObject = JSONObject()
        jsonObject.putValue("id", resource)
        jsonObject.put("resourceType", resourceType)
        jsonObject.putValue("status", resource)

        jsonObject.putArray("dosage", resource)
        jsonObject.putValue("effectiveDateTime", resource)
        jsonObject.putValue("dateAsserted", resource)

        jsonObject.putObject("medicationReference", resource)

        // An effectivePeriod with neither start nor end still produces an empty object in the
        // output. Each date present goes through trimDateStr before it is stored.
        if (resource.has("effectivePeriod")) {
            val effectivePeriod = resource.getJSONObject("effectivePeriod")

            val item = JSONObject()

            if (effectivePeriod.has("start")) {

                var date = effectivePeriod.getString("start")
                date = date.trimDateStr()
                item.put("start", date)
            }
            if (effectivePeriod.has("end")) {

                var date = effectivePeriod.getString("end")
                date = date.trimDateStr()
                item.put("end", date)
            }
            jsonObject.put("effectivePeriod", item)
            if (api.isVerbose) {
                Log.d("verbose", TAG + " found effectivePeriod = " + item)
                Log.d(TAG, " found effectivePeriod = $item")
            }
        }

        jsonObject.putObject("informationSource", resource)


        // A concept with a coding list is copied whole under the key code. One with only text gets
        // a single-entry coding list whose code is that text. One with neither adds no code key at
        // all.
        if (resource.has("medicationCodeableConcept")) {
            val item = resource.getJSONObject("medicationCodeableConcept")
            if (item.has(OutputModelConstants.coding)) {
                jsonObject.putObjectRenameTo("medicationCodeableConcept", "code", resource)
            } else if (item.has("text")) {
                val text = item.getString("text")

                // Wrap free-text medication names into a synthetic coding entry
                val cCode = JSONObject()
                val cCodeArray = JSONArray()
                cCode.put("coding", cCodeArray)

                val cCoding = JSONObject()
                cCoding.put("system", "http://healthapp.example/coding/system/text")
                cCoding.put("code", text)

                cCodeArray.put(cCoding)

                jsonObject.put("code", cCode)
            }

        }

        // With no current care service, sourceId is the literal "Unknown"; otherwise it takes that
        // service's id.
        val currentCareService = api.currentCareService
        if (currentCareService == null || jsonObject.put("sourceId", currentCareService.id) == null) {
            jsonObject.put("sourceId", "Unknown")
        }


        if (api.isVerbose) {
            Log.d("verbose", jsonObject.toString())
            Log.d(TAG, jsonObject.toString())
        }

        // Built after the verbose dump of jsonObject, so that log line never shows deleteArray.
        // The list names medicationCodeableConcept, informationSource, effectivePeriod and
        // effectiveDateTimePeriod.
        val deleteArray = JSONArray()
        deleteArray.putObject("key", "medicationCodeableConcept")
        deleteArray.putObject("key", "informationSource")
        deleteArray.putObject("key", "effectivePeriod")
        deleteArray.putObject("key", "effectiveDateTimePeriod")

        jsonObject.put("deleteArray", deleteArray)
        if (api.isVerbose) {
            Log.d("verbose", "deleteArray=" + deleteArray)
            Log.d(TAG, "deleteArray=$deleteArray")
        }


        return jsonObject
    }

}
