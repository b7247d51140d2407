/*
 * Builds a medication record for one item of a larger resource: the id comes from resource, while
 * the code comes from the item's productOrService. Unlike the type parsers, it never returns null,
 * and it reads the care service from the United Healthcare API rather than the current one.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import org.json.JSONArray
import org.json.JSONObject

class MedicationParser (var api: Api) {
    private var TAG = "MedicationParser"

    /**
     * Copies key as a string only when item has it.
     */
    private fun addValue(item: JSONObject, key: String, jsonObject: JSONObject) {
        if (item.has(key)) {
            jsonObject.put(key,item.getString(key))
        }
    }

    fun parse(item: JSONObject, resource: JSONObject): JSONObject {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG parse()")
            Log.d(TAG, "$TAG parse()")
        }
        val result = JSONObject()
        result.putValue("id", resource)
        // itemType and type are both fixed to medication whatever the item holds.
        result.put("itemType", "medication")
        result.put("type", "medication")

        // A coding array takes priority; otherwise the display string becomes a single coding, so
        // the display Lisinopril 10 mg gives code.coding = [{system: the fixed text system, code:
        // Lisinopril 10 mg}]. A concept with neither leaves code out.
        if (item.has("productOrService")) {
            val codeableConcept = item.getJSONObject("productOrService")
            if (codeableConcept.has(OutputModelConstants.coding)) {
                result.putObjectRenameTo(
                    "productOrService",
                    "code",
                    item
                )
            } else if (codeableConcept.has("display")) {
                val s = codeableConcept.getString("display")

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

        // sourceId is Unknown when the United Healthcare API has no care service set.
        val careService = api.unitedHealthcareApi.careService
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
