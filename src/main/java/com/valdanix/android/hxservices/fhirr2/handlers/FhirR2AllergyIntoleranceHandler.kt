/*
 * Turns one FHIR R2 allergy resource into a parsed health object and a short summary, and stores
 * both in JSON stores chosen by source. FhirR2AllergyIntoleranceHandler.handle runs the parser and
 * drops results that lack an id. It then picks the healthObjects array and codes object by emrKey,
 * falling back to the api's own data managers. The parsed object is appended to the array, the raw
 * resource is recorded in originalMap under its id, and the summary with type_hint "allergy" is
 * put into codes under that id, replacing any earlier entry with the same id.
 */
package com.valdanix.android.hxservices.fhirr2.handlers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2AllergyIntoleranceParser
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

class FhirR2AllergyIntoleranceHandler(val emrKey: Int, val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>) {

    private var TAG = FhirR2AllergyIntoleranceHandler::class.java.simpleName

    fun handle() {
        if(api.isVerbose()) {
            Log.d("verbose", "$TAG()")
        }
        val parser = FhirR2AllergyIntoleranceParser(api)
        val result = parser.parse(resource)
        if(result != null) {
            if(api.isVerbose()) {
                Log.d("verbose", "$TAG()")
            }
            // A result without an id can't be keyed in codes or originalMap, so nothing at all is
            // stored for it.
            if(!result.has("id")) {
                return
            }
            var healthObjectsJSONArray = api.getDataManager().getJSONArray("healthObjects")
            var codesJSONObject = api.getInternalDataManager().getJSONObject("codes")
            // Any emrKey other than these three keeps the default stores read just above.
            when (emrKey) {
                ProgressListener.keyHumana -> {
                    healthObjectsJSONArray = api.getHumanaApi().dataManager.getJSONArray("healthObjects")
                    codesJSONObject = api.getHumanaApi().codesDataManager.getJSONObject("codes")
                }
                ProgressListener.keyEpic -> {
                    healthObjectsJSONArray = api.getEpicApi().dataManager.getJSONArray("healthObjects")
                    codesJSONObject = api.getEpicApi().codesDataManager.getJSONObject("codes")
                }
                ProgressListener.keyVa -> {
                    healthObjectsJSONArray = api.getEpicApi().dataManager.getJSONArray("healthObjects")
                    codesJSONObject = api.getEpicApi().codesDataManager.getJSONObject("codes")
                }
            }
            healthObjectsJSONArray.put(result)

            val jsonToWeb = JSONObject()
            val id = result.getString("id")

            jsonToWeb.put("id",id)
            jsonToWeb.putValue("resourceType", result)
            jsonToWeb.put("type_hint","allergy")
            jsonToWeb.putObjectRenameTo("substance","code",result)
            originalMap[id] = resource
            if(api.isVerbose()) {
                Log.d("verbose", "sending to Web $jsonToWeb")
                Log.d(TAG, "sending to Web $jsonToWeb")
            }

            codesJSONObject.put(result.getString("id"), jsonToWeb)
        }
    }
}
