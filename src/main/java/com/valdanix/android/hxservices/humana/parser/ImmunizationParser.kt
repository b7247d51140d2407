/*
 * Turns a FHIR R2 Immunization resource into a small output object for FhirR2TypeParser callers
 * such as parseCodes. A resource whose resourceType is present but is not "Immunization" returns
 * null. A resource with no resourceType at all is still converted.
 */
package com.valdanix.android.hxservices.humana.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2TypeParser

import org.json.JSONObject

class ImmunizationParser(var api: Api) : FhirR2TypeParser {


    private var TAG: String = "ImmunizationParser"

    /**
     * Copies key as a string only when resource has it, so absent keys stay absent.
     */
    private fun addValue(resource:JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            val value = resource.getString(key)
            jsonObject.put(key, value);
        }

    }

    override fun parse(resource: JSONObject):JSONObject? {

        val fhirr2Utils = FhirR2Utils(api)
        //JSON: id
        //JSON: resourceType
        //JSON: vaccineCode
        if(api.isVerbose) Log.d("verbose", "FhirR2ImmunizationParser::parse()")

        if(resource.has("resourceType")){
            if(resource.getString("resourceType") != "Immunization") return null
        }
        val result = JSONObject()
        result.putValue("id", resource)
        result.putValue("resourceType", resource)
        // vaccineCode is passed with the target name "code".
        result.putObjectRenameTo("vaccineCode", "code", resource)
        if(api.isVerbose) Log.d("verbose", "parsed " + result)
        if(api.isVerbose) Log.d(TAG, "parsed " + result)
        return result
    }
}
