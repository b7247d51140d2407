/*
 * Reduces an Observation to its id, its resourceType and its full code object, in one of three
 * shapes. An observation with valueString and one with component each get their own record tagged
 * with type observation. Otherwise, a record exists only if some coding entry carries a code. A
 * null return means the resource is of another type, lacks code or code.coding, or has no coding
 * entry with a code and no value or components.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2TypeParser
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

class ObservationParser (var api: Api): FhirR2TypeParser {
    private var TAG = "ObservationParser"

    /**
     * Copies key as a string only when resource has it.
     */
    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            jsonObject.put(key,resource.getString(key))
        }
    }

    override fun parse(resource: JSONObject): JSONObject? {
        if (resource.has("resourceType")) {
            if (resource.getString("resourceType") != "Observation") {
                return null
            }
        }
        FhirR2Utils(api)
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG, parse()")
            Log.d(TAG, "$TAG, parse()")
        }

        // Both code and code.coding are required before any shape is considered.
        if (!resource.has("code")) {
            return null
        }

        val code = resource.getJSONObject("code")
        if (!code.has("coding")) {
            return null
        }


        val array = code.getJSONArray("coding")
        val len = array.length()
        var result: JSONObject? = null
        // the first coding entry that carries a code decides the result
        for (i in 0 until len) {
            val coding = array.getJSONObject(i)
            if (coding.has("code")) {
                coding.getString("code")
                // Only one record is made: the codings [{system only}, {code: X}] create it on the
                // second entry and stop the loop.
                result = JSONObject()
                result.putValue("id", resource)
                result.putValue("resourceType", resource)
                result.put("code", code)

                if (api.isVerbose()) {
                    Log.d("verbose", "sending to web" + result.toString())
                    Log.d(TAG, "sending to web" + result.toString())
                }
                break
            }
        }

        // valueString is checked before component and replaces any record from the loop, so an
        // observation with both returns only the string value.
        if (resource.has("valueString")) {
            val result = JSONObject()
            Log.d("valueString", resource.toString())
            result.putValue("id", resource)
            result.put("type","observation")
            result.putValue("resourceType", resource)
            result.put("code", code)
            result.put("valueString", resource.getString("valueString"))
            return result
        }

        // A component observation keeps the whole component array as it is, without reading its
        // entries.
        if (resource.has("component")) {
            val component = resource.getJSONArray("component")
            if (!resource.has("code")) {
                return null
            }
            val result = JSONObject()
            Log.d("component", resource.toString())
            result.put("type","observation")
            result.putValue("id", resource)
            result.putValue("resourceType", resource)
            result.put("code", code)
            result.put("component",component)
            return result
        }

        // Reached only when neither valueString nor component exists; result is still null if no
        // coding entry had a code.
        Log.d("observations", result.toString())
        return result
    }

}
