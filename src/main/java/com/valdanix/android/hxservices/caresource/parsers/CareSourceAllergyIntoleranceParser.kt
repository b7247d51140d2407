/*
 * Maps a raw AllergyIntolerance resource to a flat JSONObject for the handlers. parse() copies
 * selected scalar fields, the substance and note objects and the reaction array through the shared
 * put helpers. It stamps the current care service id as sourceId and attaches a deleteArray that
 * mentions substance.
 */
package com.valdanix.android.hxservices.caresource.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putArray
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseTypeParser
import com.valdanix.android.hxservices.public_models.CareService
import org.json.JSONArray
import org.json.JSONObject

class CareSourceAllergyIntoleranceParser(var api: Api) : LighthouseTypeParser {

    private var TAG = "CareSourceAllergyIntoleranceParser"

    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            jsonObject.put(key, resource.getString(key))
        }
    }

    override fun parse(resource: JSONObject): JSONObject? {

        // A resource with no resourceType still passes; only a present, different type yields
        // null.
        if (resource.has("resourceType") && resource.getString("resourceType") != "AllergyIntolerance") return null
        LighthouseUtils(api)
        if (api.isVerbose) Log.d("verbose", "$TAG LighthouseAllergyIntoleranceParcer::parse()")
        if (api.isVerbose) Log.d(TAG, "FhirR2AllergyIntoleranceParser::parse()")

        val jObj = JSONObject()

        jObj.putValue("id", resource)
        jObj.putValue("resourceType", resource)
        jObj.putValue("recordedDate", resource)
        jObj.putValue("status", resource)
        jObj.putValue("criticality", resource)
        jObj.putValue("onset", resource)

        jObj.putObject("substance", resource)
        jObj.putArray("reaction", resource)
        jObj.putObject("note", resource)

        // With no current care service the let is skipped and the elvis branch writes Unknown, so
        // sourceId is set in every case.
        val careService: CareService? = api.getCurrentCareService()
        careService?.let {
            jObj.put("sourceId", it.id)
        } ?: jObj.put("sourceId", "Unknown")

        if (api.isVerbose) Log.d("verbose", "parsed $jObj")
        if (api.isVerbose) Log.d(TAG, "parsed $jObj")

        // The deleteArray is built through the putObject helper with key and substance, and
        // travels with the parsed record into healthObjects.
        val deleteArray = JSONArray()
        deleteArray.putObject("key", "substance")
        jObj.put("deleteArray", deleteArray)
        if (api.isVerbose) Log.d("verbose", "deleteArray $deleteArray")
        if (api.isVerbose) Log.d(TAG, "deleteArray $deleteArray")

        return jObj
    }
}
