/*
 * Turns a MedicationRequest resource into an output object holding id, resourceType, a code and a
 * sourceId, and returns null for a resource without resourceType or with another type. The code
 * comes from medicationCodeableConcept: it is kept whole when it has coding, or built from its
 * text when it does not. sourceId depends on the shared api.currentCareService at the time parse
 * is called.
 */
package com.valdanix.android.hxservices.humana.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2TypeParser
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONObject

class MedicationRequestParser(var api: Api) : FhirR2TypeParser {

    private var TAG: String = "MedicationRequestParser"


    /**
     * Copies key as a string only when resource has it, so absent keys stay absent.
     */
    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            val value = resource.getString(key)
            jsonObject.put(key, value);
        }
    }

    override fun parse(resource: JSONObject): JSONObject? {
        //JSON: id
        //JSON: resourceType
        //JSON: code
        //JSON: sourceId

        if(!resource.has("resourceType")) return null
        if(resource.has("resourceType")){
            // A resource without resourceType has already been rejected above, so the next
            // getString finds the field.
            if(resource.getString("resourceType") != "MedicationRequest") return null
        }

        val resourceType = resource.getString("resourceType")
        if (api.isVerbose) {
            Log.d("verbose", "${TAG} parse()")
            Log.d(TAG, "${TAG} parse()")
        }

        val result = JSONObject()
        result.putValue("id", resource)
        result.put("resourceType", resourceType)

        // Example: {"text":"Aspirin"} with no coding gives code {"coding":[{"system":fixed text
        // system,"code":"Aspirin"}]}. A concept with neither coding nor text leaves code out of
        // the result.
        if (resource.has("medicationCodeableConcept")) {
            val medicationCodeableConcept = resource.getJSONObject("medicationCodeableConcept")
            if (medicationCodeableConcept.has(OutputModelConstants.coding)) {
                result.putObjectRenameTo("medicationCodeableConcept", "code", resource)
            } else if(medicationCodeableConcept.has("text")){
                val text = medicationCodeableConcept.getString("text")
                val codes = JSONObject()
                val codeArray = JSONArray()
                codes.put("coding", codeArray)
                val code = JSONObject()
                code.put("system", "http://healthapp.example/coding/system/text")
                code.put("code", text)
                codeArray.put(code)
                result.put("code", codes)
            }
        }
        // sourceId is the id of the care service current on api when parse runs; "Unknown" is
        // written when no service is set.
        val currentCareService = api.currentCareService
        if(currentCareService != null){
            if(result.put("sourceId",currentCareService.id) == null) result.put("sourceId","Unknown")
        } else {
            result.put("sourceId","Unknown")
        }
        if(api.isVerbose) Log.d("verbose", result.toString())
        if(api.isVerbose) Log.d(TAG, result.toString())
        return result
    }
}
