/*
 * Parses one FHIR R2 medication statement and records it in the JSON stores for its source. handle
 * picks the healthObjects array and codes object by emrKey and appends the parsed result. If the
 * result has an id, it then records the raw resource in originalMap and puts a summary of id,
 * resourceType and any code object into codes under that id. Null results are dropped with nothing
 * stored.
 */
package com.valdanix.android.hxservices.fhirr2.handlers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2MedicationStatementParser
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

class FhirR2MedicationStatementHandler(val emrKey: Int, val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>) {

    private var TAG = FhirR2MedicationStatementHandler::class.java.simpleName

    fun handle() {
        val parser = FhirR2MedicationStatementParser(api)
        val result = parser.parse(resource)
        if(result != null) {
            var healthObjectsJSONArray = api.getDataManager().getJSONArray("healthObjects")
            var codesJSONObject = api.getInternalDataManager().getJSONObject("codes")
            when (emrKey) {
                ProgressListener.keyHumana -> {
                    healthObjectsJSONArray = api.getHumanaApi().dataManager.getJSONArray("healthObjects")
                    codesJSONObject = api.getHumanaApi().codesDataManager.getJSONObject("codes")
                }
                ProgressListener.keyEpic -> {
                    healthObjectsJSONArray = api.getEpicApi().dataManager.getJSONArray("healthObjects")
                    codesJSONObject = api.getEpicApi().codesDataManager.getJSONObject("codes")
                }
            }
            // This append comes before the id check below, so a result without an id is still
            // added to the array.
            healthObjectsJSONArray.put(result)

            val jsonToWeb = JSONObject()
            if(!result.has("id")) {
                if(api.isVerbose()) {
                    Log.d("verbose", "no id in resource $resource")
                    Log.d(TAG, "no id in resource $resource")
                }
                return
            }
            val id = result.getString("id")

            jsonToWeb.put("id",id)
            jsonToWeb.putValue("resourceType", result)
            // code is copied only when present, so a statement without one gives a summary of just
            // id and resourceType.
            if(result.has("code")) {
                jsonToWeb.put("code",result.getJSONObject("code"))
            }
            jsonToWeb.put("id",id)   // dup but it is what it is
            originalMap[id] = resource
            codesJSONObject.put(result.getString("id"), jsonToWeb )
        }
    }
}
