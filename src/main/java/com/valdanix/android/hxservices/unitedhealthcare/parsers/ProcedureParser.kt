/*
 * Reduces a Procedure resource to its id, resourceType and code, and returns null for other
 * resource types or when code is missing.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseTypeParser
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

class ProcedureParser (var api: Api): LighthouseTypeParser {
    private var TAG = "ProcedureParser"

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
            if (resource.getString("resourceType") != "Procedure") {
                return null
            }
        }
        LighthouseUtils(api)
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG ProcedureParser::parse()")
            Log.d(TAG, "ProcedureParser::parse()")
        }

        val result = JSONObject()
        result.putValue("id", resource)
        result.putValue("resourceType", resource)

        // The record built above is discarded when code is absent, so a Procedure without code
        // yields null.
        if (!resource.has("code")) {
            return null
        }
        result.putObject("code", resource)
        return result
    }

}
