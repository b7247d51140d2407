/*
 * Parses one medication statement and appends the result to healthObjects. When the result has an
 * id, it stores the raw resource in originalMap and a web object in the internal codes object
 * under that id. The web object holds the id, resourceType and, when present,
 * medicationCodeableConcept put under code through putObjectRenameTo.
 */
package com.valdanix.android.hxservices.lighthouse.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseMedicationStatementParser

import org.json.JSONException
import org.json.JSONObject

class LighthouseMedicationStatementHandler(val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>) {
    private var TAG: String = "LighthouseMedicationStatementHandler"

    @Throws(JSONException::class)
    fun handle() {
        var parser = LighthouseMedicationStatementParser(api)
        var result = parser.parse(resource)
        if (result != null) {
            var healthObjects = api.getDataManager().getJSONArray("healthObjects")
            // The append comes before the id check, so a result without an id still reaches
            // healthObjects while originalMap and codes stay unchanged.
            healthObjects.put(result)
            // setting for the web
            var objectForWeb = JSONObject()
            if (!result.has("id")) {
                if (api.isVerbose()) {
                    Log.d("verbose", "no id in resource " + resource)
                    Log.d(TAG, "no id in resource " + resource)
                }
                return
            }
            var id: String = result.getString("id")
            objectForWeb.put("id", id)
            objectForWeb.putValue("resourceType", result)
            // Without medicationCodeableConcept, the web object carries only id and resourceType.
            if (result.has("medicationCodeableConcept")) {
                objectForWeb.putObjectRenameTo("medicationCodeableConcept", "code", result)

            }

            objectForWeb.put("id", id)
            // Keeping the raw statement here lets the medication order handler merge an order of
            // the same medication into it by date.
            originalMap.put(id, resource);
            var internalDataManager = api.getInternalDataManager()
            var codeObjects = internalDataManager.getJSONObject("codes")
            // A repeated id overwrites both the codes entry and the originalMap entry.
            codeObjects.put(result.getString("id"), objectForWeb)
        }
    }
}
