/*
 * Implements LighthouseTypeParser for procedure resources. parse returns null for a resource whose
 * resourceType is something other than "Procedure"; otherwise it returns a new JSONObject filled
 * from the resource's id, resourceType and code. Callers such as LighthouseParser.parseCodes can
 * then pair that result with the resource it came from.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import org.json.JSONException
import org.json.JSONObject

class LighthouseProcedureParser(var api: Api): LighthouseTypeParser {

    private var TAG = "LighthouseProcedureParser"

    private fun addValue(resource: JSONObject, name: String, obj: JSONObject) {
        if (resource.has(name)) {
            val value = resource.getString(name)
            obj.put(name, value)
        }
    }

    @Throws(JSONException::class)
    override fun parse(resource: JSONObject): JSONObject? {


        // The check is exact and case-sensitive, so "procedure" is rejected here even though
        // LighthouseParser lowercases before matching, and a resource with no resourceType is
        // still parsed.
        if (resource.has("resourceType") && resource.getString("resourceType") != "Procedure") {
            return null
        }

        LighthouseUtils(api)

        if (api.isVerbose()) {
            Log.d("verbose", "$TAG LighthouseProcedureParser::parse()")
            Log.d(TAG, "FhirR2AllergyIntoleranceParser::parse()")
        }

        val obj = JSONObject()
        obj.putValue("id", resource)
        obj.putValue("resourceType", resource)
        // The source key "code" is passed together with "substance" as the other name given to
        // putObjectRenameTo.
        obj.putObjectRenameTo("substance","code", resource)
        return obj
    }
}
