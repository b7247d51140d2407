/*
 * Builds a new JSON object from one immunization resource. It copies id, resource type, status,
 * the not-given flag and the vaccine code, and trims the occurrence date into "date". It tags the
 * result with the current care service. It follows any entering-organization extension reference
 * through DynamicUrlRest to embed that organization's data. The auth passed to parse is used only
 * for that follow-up request, and the result also carries a deleteArray that names vaccineCode.
 */
package com.valdanix.android.hxservices.caresource.parsers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putBool
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.caresource.rest.DynamicUrlRest
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CareSourceImmunizationParser(var api: Api) {
    private var TAG = CareSourceImmunizationParser::class.java.simpleName

    /**
     * Writes the key as a string only when the resource has it, so absent keys are left out
     * instead of being written as empty values.
     */
    private fun addValue(resource: JSONObject, key: String, parsed: JSONObject) {
        if (resource.has(key)) {
            parsed.put(key, resource.getString(key))
        }
    }

    @Throws(HxException::class, JSONException::class)
    fun parse(resource: JSONObject, auth: CareSourceAuth): JSONObject {
        LighthouseUtils(api)
        if (api.isVerbose) {
            Log.d("verbose", TAG + "::parse()")
        }
        val parsed = JSONObject()
        parsed.putValue("id", resource)
        parsed.putValue("resourceType", resource)
        // Only occurrenceDateTime is read for the date, so a resource without it gets no "date"
        // key at all.
        if (resource.has("occurrenceDateTime")) {
            val date = resource.getString("occurrenceDateTime")
            parsed.put("date", date.trimDateStr())
        }
        parsed.putValue("status", resource)
        parsed.putBool("wasNotGiven", resource)
        parsed.putObjectRenameTo("vaccineCode", "code", resource)

        // Fall back to "Unknown" when no care service is selected
        val careService = api.currentCareService
        // With no current care service, sourceId becomes "Unknown"; otherwise it is taken from the
        // service's id.
        if (careService == null || parsed.put("sourceId", careService.id) == null) {
            parsed.put("sourceId", "Unknown")
        }
        val EXTENSION = "extension"
        val URL = "url"
        // Each extension whose url equals the entering-organization URL and holds
        // valueReference.reference triggers its own DynamicUrlRest request with the caller's auth.
        // If several extensions match, each one is requested and the last response overwrites
        // "organization".
        if (resource.has(EXTENSION)) {
            val jarr = resource.getJSONArray(EXTENSION)
            val len = jarr.length()
            for (i in 0 until len) {
                val child = jarr.getJSONObject(i)
                if (child.has(URL)) {
                    val url = child.getString(URL)
                    if (url == "http://intersystems.com/fhir/extn/sda3/lib/vaccination-entering-organization") {
                        if (child.has("valueReference")) {
                            val valueReference = child.getJSONObject("valueReference")
                            if (valueReference.has("reference")) {
                                val dynamicUrl = valueReference.getString("reference")
                                val clientInfo = api.careSourceApi.clientInfo
                                val rest = DynamicUrlRest(api, clientInfo, auth, dynamicUrl)
                                val data = rest.getData()
                                Log.d(TAG, "response")
                                parsed.put("organization", data)
                            }
                        }
                    }
                }
            }
        }
        if (api.isVerbose) {
            Log.d("verbose", "parsed $parsed")
            Log.d(TAG, "parsed $parsed")
        }
        // deleteArray is attached after the verbose "parsed" logging above, so that output never
        // shows it.
        val keys = JSONArray()
        keys.putObject("key", "vaccineCode")
        parsed.put("deleteArray", keys)
        if (api.isVerbose) {
            Log.d("verbose", "deleteArray $keys")
            Log.d(TAG, "deleteArray $keys")
        }
        return parsed
    }
}
