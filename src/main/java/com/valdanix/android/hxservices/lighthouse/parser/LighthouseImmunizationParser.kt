/*
 * Maps an Immunization resource into a new JSONObject of selected fields, plus a sourceId from the
 * current care service and a deleteArray naming vaccineCode. A resource with a different
 * resourceType yields null. Its steps match the allergy parser, except that the verbose entry log
 * runs before the type check.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.putBool
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONArray
import org.json.JSONObject

class LighthouseImmunizationParser(var api: Api) : LighthouseTypeParser {
    private var TAG = LighthouseImmunizationParser::class.java.simpleName

    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key))
            jsonObject.put(key, resource.getString(key))
    }

    override
    fun parse(resource: JSONObject): JSONObject? {

        LighthouseUtils(api)

        if (api.isVerbose()) Log.d("verbose", "FhirR2ImmunizationParser::parse()")
        // A missing resourceType is accepted; only a different value returns null.
        if (resource.has("resourceType") &&
                resource.getString("resourceType") != "Immunization")
            return null

        val jObj = JSONObject()

        jObj.putValue("id", resource)
        jObj.putValue("resourceType", resource)
        jObj.putValue("date", resource)
        jObj.putValue("status", resource)
        // wasNotGiven goes through putBool, while the fields around it go through putValue or
        // putObject.
        jObj.putBool("wasNotGiven", resource)
        jObj.putValue("reported", resource)
        jObj.putObject("vaccineCode", resource)
        jObj.putValue("lotNumber", resource)

        val careService = api.getCurrentCareService()
        // sourceId becomes "Unknown" only when there is no current care service.
        if (careService == null ||
                jObj.put("sourceId", careService.id) == null)
            jObj.put("sourceId", "Unknown")

        if (api.isVerbose()) {
            Log.d("verbose", "parsed " + jObj)
            Log.d(TAG, "parsed " + jObj)
        }

        // Added after the parsed log, so that log leaves out deleteArray.
        val nuke = JSONArray()
        nuke.putObject("key", "vaccineCode")
        jObj.put("deleteArray", nuke)

        if (api.isVerbose()) {
            Log.d("verbose", "deleteArray " + nuke)
            Log.d(TAG, "deleteArray " + nuke)
        }

        return jObj
    }
}
