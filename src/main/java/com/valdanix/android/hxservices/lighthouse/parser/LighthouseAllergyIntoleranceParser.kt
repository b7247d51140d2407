/*
 * Maps an AllergyIntolerance resource into a new JSONObject of selected fields, tagged with the
 * current care service as sourceId and a deleteArray naming substance. A resource whose
 * resourceType holds some other value yields null, but a resource with no resourceType at all is
 * still parsed.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.putArray
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONArray
import org.json.JSONObject

class LighthouseAllergyIntoleranceParser(var api: Api) : LighthouseTypeParser {
    private var TAG = LighthouseAllergyIntoleranceParser::class.java.simpleName

    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key))
            jsonObject.put(key, resource.getString(key))
    }

    override
    fun parse(resource: JSONObject): JSONObject? {
        // Only a resourceType that is present and different rejects the resource; a missing one
        // passes.
        if (resource.has("resourceType") &&
                resource.getString("resourceType") != "AllergyIntolerance")
            return null

        LighthouseUtils(api)

        if (api.isVerbose()) {
            Log.d("verbose", TAG + " LighthouseAllergyIntoleranceParcer::parse()")
            Log.d(TAG, "FhirR2AllergyIntoleranceParser::parse()")
        }

        val jObj = JSONObject()

        // Each key goes to a put helper chosen by its expected JSON kind: plain values, objects
        // (substance, note) or the reaction array.
        jObj.putValue("id", resource)
        jObj.putValue("resourceType", resource)
        jObj.putValue("recordedDate", resource)
        jObj.putValue("status", resource)
        jObj.putValue("criticality", resource)
        jObj.putValue("onset", resource)
        jObj.putObject("substance", resource)
        jObj.putArray("reaction", resource)
        jObj.putObject("note", resource)

        val careService = api.getCurrentCareService()
        // Falls back to "Unknown" only when no care service is current.
        if (careService == null ||
                jObj.put("sourceId", careService.id) == null)
            jObj.put("sourceId", "Unknown")

        if (api.isVerbose()) {
            Log.d("verbose", "parsed " + jObj)
            Log.d(TAG, "parsed " + jObj)
        }

        // deleteArray is built after the verbose log, so the logged object does not yet include
        // it.
        val nuke = JSONArray()
        nuke.putObject("key", "substance")
        jObj.put("deleteArray", nuke)

        if (api.isVerbose()) {
            Log.d("verbose", "deleteArray " + nuke)
            Log.d(TAG, "deleteArray " + nuke)
        }


        return jObj
    }

}
