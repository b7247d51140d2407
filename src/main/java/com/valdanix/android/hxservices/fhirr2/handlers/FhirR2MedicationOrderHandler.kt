/*
 * Parses one FHIR R2 medication order and either files it as new or merges it into an order
 * already seen with the same id. handle drops null results and results without an id, then picks
 * the healthObjects array and codes object by emrKey. An id already present in originalMap counts
 * as a duplicate. In that case the matching health object and the stored original take the
 * result's prescriber, status, medicationReference and dosageInstruction, and no codes entry is
 * written. A new id is appended to the array, its raw resource goes into originalMap, and a
 * summary with id, resourceType and, when dosing is present, route is put into codes.
 */
package com.valdanix.android.hxservices.fhirr2.handlers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2MedicationOrderParser
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

class FhirR2MedicationOrderHandler(val emrKey: Int, val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>) {

    private var TAG = FhirR2MedicationOrderHandler::class.java.simpleName

    fun handle() {
        if(api.isVerbose()) {
            Log.d("verbose", "$TAG parse()")
            Log.d(TAG, "$TAG parse()")
        }
        val parser = FhirR2MedicationOrderParser(api)
        val result = parser.parse(resource)
         if(result != null ) {
            if(api.isVerbose()) {
                Log.d("verbose", result.toString())
                Log.d(TAG, result.toString())
            }
            if(!result.has("id")) {
                 if(api.isVerbose()) {
                     Log.d("verbose", "returing id is null for $result")
                     Log.d(TAG, "returing id is null for $result")
                 }
                return
             }
             var healthObjectsJSONArray = api.getDataManager().getJSONArray("healthObjects")
            var codesJSONObject = api.getInternalDataManager().getJSONObject("codes")
            // Other emrKey values keep the default stores, so the duplicate search below only
            // looks through whichever array was chosen here.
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




             val jsonToWeb = JSONObject()
             val id = result.getString("id")

             // originalMap serves as the duplicate index. It is filled below for new ids, so a
             // second order with id X finds the first X's raw resource here.
             if(originalMap.containsKey(id)) {
                 val existingOriginal = originalMap[id]!!
                 // we have duplicate
                 for(i in 0 until healthObjectsJSONArray.length()) {
                     val extractedJSONObject = healthObjectsJSONArray.getJSONObject(i)
                     val resourceID = extractedJSONObject.getString("id")
                     if(resourceID != id) {
                         continue
                     }
                     // Each field is replaced only when the new result has it, so fields absent
                     // from the later order keep their earlier values.
                     if(result.has("prescriber")) {
                         extractedJSONObject.remove("prescriber")
                         extractedJSONObject.put("prescriber", result.getJSONObject("prescriber"))
                     }
                     if(result.has("status")) {
                         extractedJSONObject.remove("status")
                         extractedJSONObject.put("status", result.getString("status"))
                     }
                     if(result.has("medicationReference")) {
                         extractedJSONObject.remove("medicationReference")
                         extractedJSONObject.put("medicationReference", result.getJSONObject("medicationReference"))
                     }
                     if(result.has("dosageInstruction")) {
                         extractedJSONObject.remove("dosageInstruction")
                         extractedJSONObject.put("dosageInstruction", result.getJSONArray("dosageInstruction"))
                     }
                     break
                 }
                 // update the original
                 if(result.has("prescriber")) {
                     existingOriginal.remove("prescriber")
                     existingOriginal.put("prescriber", result.getJSONObject("prescriber"))
                 }
                 if(result.has("status")) {
                     existingOriginal.remove("status")
                     existingOriginal.put("status", result.getString("status"))
                 }
                 if(result.has("medicationReference")) {
                     existingOriginal.remove("medicationReference")
                     existingOriginal.put("medicationReference",result.getJSONObject("medicationReference"))
                 }
                 if(result.has("dosageInstruction")) {
                     existingOriginal.remove("dosageInstruction")
                     existingOriginal.put("dosageInstruction",result.getJSONArray("dosageInstruction"))
                 }
                 // Returning here leaves the codes entry from the first order unchanged and adds
                 // no second health object.
                 return
             }

            healthObjectsJSONArray.put(result)

            jsonToWeb.put("id",id)
            // resourceType is taken from the raw resource here, not from the parsed result.
            jsonToWeb.putValue("resourceType", resource)
            originalMap[id] = resource
            if(result.has("dosageInstruction")) {
                val dosageInstruction = result.getJSONArray("dosageInstruction")
                // route is added only for a non-empty dosageInstruction array; an empty one gives
                // a summary without route.
                if(dosageInstruction != null && dosageInstruction.length()>0) {
                    jsonToWeb.putObject("route", result)
                }
            }
            if(api.isVerbose()) {
                Log.d("verbose", "sending to web $jsonToWeb")
                Log.d(TAG, "sending to web $jsonToWeb")
            }
            codesJSONObject.put(id, jsonToWeb)
        }
    }
}
