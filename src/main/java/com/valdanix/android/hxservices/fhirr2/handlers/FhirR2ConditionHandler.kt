/*
 * Parses one FHIR R2 condition resource and records it in JSON stores reached through the api.
 * Both handle and parseCodes run FhirR2ConditionParser, skip results that are null or lack an id,
 * append the parsed object to a healthObjects array, and put a summary keyed by id into a codes
 * object. handle chooses the stores by emrKey, tags the summary with type_hint "condition" and
 * records the raw resource in originalMap. parseCodes always uses the default data manager and the
 * internal codes object, adds no type_hint and leaves originalMap untouched. A later call with the
 * same id replaces the codes entry, but the array gains another health object.
 */
package com.valdanix.android.hxservices.fhirr2.handlers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2ConditionParser
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

class FhirR2ConditionHandler(val emrKey: Int, val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>) {

    private var TAG = FhirR2ConditionHandler::class.java.simpleName

    fun handle() {
        if(api.isVerbose()) {
            Log.d("verbose", "$TAG()")
            Log.d(TAG, "$TAG()")
        }
        val parser = FhirR2ConditionParser(api)
        val result = parser.parse(resource)
        // A null parse result ends the call with nothing stored.
        if(result != null) {
            if(api.isVerbose()) {
                Log.d("verbose", "$result")
                Log.d(TAG, "result=$result")
            }
            if(!result.has("id")) {
                if(api.isVerbose()) {
                    Log.d("verbose", "no id in resource $resource")
                    Log.d(TAG, "no id in resource $resource")
                }
                return
            }
            var healthObjectsJSONArray = api.getDataManager().getJSONArray("healthObjects")
            var codesJSONObject = api.getInternalDataManager().getJSONObject("codes")
            // Only the Humana and Epic keys swap the stores; every other emrKey keeps the defaults
            // read just above.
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
            healthObjectsJSONArray.put(result)

            val jsonToWeb = JSONObject()
            if(api.isVerbose()) {
                Log.d("verbose", "building object for the web $resource")
                Log.d(TAG, "building object for the web $resource")
            }
            val id = result.getString("id")

            jsonToWeb.put("id",id)
            // originalMap keeps the raw resource rather than the parsed result, so later lookups
            // by id see the source JSON.
            originalMap[id] = resource

            jsonToWeb.putObject("code", result)
            jsonToWeb.putValue("resourceType",result)
            jsonToWeb.put("type_hint","condition")
            if(api.isVerbose()) {
                Log.d("verbose", "sending to Web $jsonToWeb")
                Log.d(TAG, "sending to Web $jsonToWeb")
            }

            codesJSONObject.put(result.getString("id"), jsonToWeb)
        }
    }

    /**
     * Runs the same parse and id check as handle, but is fixed to the default stores; its summary
     * holds only id, code and resourceType.
     */
    fun parseCodes() {
        if(api.isVerbose()) {
            Log.d("verbose", "$TAG parseCodes()")
            Log.d(TAG, "$TAG parseCodes()")
        }
        val parser = FhirR2ConditionParser(api)
        val result = parser.parse(resource)
        if(result != null) {
            if(api.isVerbose()) {
                Log.d("verbose", "$result")
                Log.d(TAG, "result=$result")
            }
            if(!result.has("id")) {
                if(api.isVerbose()) {
                    Log.d("verbose", "no id in resource $resource")
                    Log.d(TAG, "no id in resource $resource")
                }
                return
            }
            val healthObjectsJSONArray = api.getDataManager().getJSONArray("healthObjects")
            // This is the internal data manager's "codes" object, so the summary is put into it
            // under the id.
            val codesJSONObject = api.getInternalDataManager().getJSONObject("codes")
            healthObjectsJSONArray.put(result)

            val jsonToWeb = JSONObject()
            if(api.isVerbose()) {
                Log.d("verbose", "building object for the web $resource")
                Log.d(TAG, "building object for the web $resource")
            }

            jsonToWeb.putValue("id",result)
              jsonToWeb.putObject("code", result)
            jsonToWeb.putValue("resourceType",result)
            if(api.isVerbose()) {
                Log.d("verbose", "sending to Web $jsonToWeb")
                Log.d(TAG, "sending to Web $jsonToWeb")
            }

            codesJSONObject.put(result.getString("id"), jsonToWeb)
        }
    }
}
