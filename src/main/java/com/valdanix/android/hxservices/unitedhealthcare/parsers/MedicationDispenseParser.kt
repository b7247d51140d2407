/*
 * Maps a MedicationDispense resource to a small record with its id, its resourceType, a code taken
 * from medicationCodeableConcept and the sourceId of the current care service. A resource of any
 * other type gives null.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2TypeParser
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import org.json.JSONArray
import org.json.JSONObject

class MedicationDispenseParser (var api: Api): FhirR2TypeParser {
    private var TAG = "MedicationDispenseParser"

    /**
     * Copies key as a string only when resource has it.
     */
    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            jsonObject.put(key,resource.getString(key))
        }
    }

    override fun parse(resource: JSONObject): JSONObject? {
        // Only a resourceType other than MedicationDispense is rejected here.
        if (resource.has("resourceType")) {
            if (resource.getString("resourceType") != "MedicationDispense") {
                return null
            }
        }
        val resourceType = resource.getString("resourceType")

        if (api.isVerbose()) {
            Log.d("verbose", "$TAG parse()")
            Log.d(TAG, "$TAG parse()")
        }
        val result = JSONObject()
        result.putValue("id", resource)
        result.put("resourceType", resourceType)

        if (resource.has("medicationCodeableConcept")) {
            val codeableConcept = resource.getJSONObject("medicationCodeableConcept")
            // A coding array takes priority: when it is present, putObjectRenameTo stores the
            // whole concept under code. Text is used only as a fallback, and a concept with
            // neither leaves code out.
            if (codeableConcept.has(OutputModelConstants.coding)) {
                result.putObjectRenameTo(
                    "medicationCodeableConcept",
                    "code",
                    resource
                )
            } else if (codeableConcept.has("text")) {
                // For the text Aspirin 81 mg the result is code.coding = [{system: the fixed text
                // system, code: Aspirin 81 mg}], so text-only concepts get the same shape as coded
                // ones.
                val s = codeableConcept.getString("text")

                val code = JSONObject()
                val codingArray = JSONArray()
                code.put("coding", codingArray)
                val coding = JSONObject()
                coding.put("system", "http://valdanix/coding/system/text")
                coding.put("code", s)
                codingArray.put(coding)
                result.put("code", code)
            }
        }

        // sourceId falls back to Unknown when no care service is current.
        val careService = api.currentCareService
        if (careService != null) {
            result.put("sourceId", careService.id)
        } else {
            result.put("sourceId", "Unknown")
        }

        if (api.isVerbose()) {
            Log.d("verbose", result.toString())
            Log.d(TAG, result.toString())
        }
        return result

    }

}
