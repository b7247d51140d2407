/*
 * Maps a FHIR R2 MedicationOrder resource to a flat JSONObject. parse() returns null for any other
 * stated resourceType. It then copies the id, status, dates, dosage instructions, medication
 * reference, prescriber and dispensing fields, and stamps sourceId from the current care service
 * or "Unknown".
 */
package com.valdanix.android.hxservices.fhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putArray
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils

import org.json.JSONObject

class FhirR2MedicationOrderParser(var api: Api) :FhirR2TypeParser {
    private var TAG:String = "FhirR2MedicationOrderParser"
    private fun addValue(resource:JSONObject, key:String, jsonObject: JSONObject){
        if( resource.has(key)){
            jsonObject.put(key, resource.getString(key))
        }
    }

    override fun parse(resource: JSONObject): JSONObject? {
        if(resource.has("resourceType")&&resource.getString("resourceType") != "MedicationOrder"){
            return null
        }
        FhirR2Utils(api)
        if(api.isVerbose){
            Log.d("verbose", "$TAG, parse()")
            Log.d(TAG , "$TAG, parse()")
        }

        val jObj = JSONObject()
        // The id is read with getString rather than putValue, so a resource without an id makes
        // org.json throw JSONException instead of yielding a result without an id.
        jObj.put("id", resource.getString("id"))
        jObj.putValue("status",resource)
        jObj.putValue("dateWritten",resource)
        jObj.putValue("dateEnded",resource)

        jObj.putArray("dosageInstruction",resource)

        jObj.putObject("medicationReference",resource)
        jObj.putObject("prescriber",resource)
        jObj.putValue("resourceType",resource)

        jObj.putObject("prescriber", resource)

        // Without a current care service the source is "Unknown"; otherwise the service id is
        // written.
        if(api.currentCareService == null|| ( jObj.put("sourceId", api.currentCareService?.id) == null)){
            jObj.put("sourceId","Unknown")
        }

        jObj.putObject("dispenseRequest", resource)
        jObj.putObject("priorPrescription",resource)

        if(api.isVerbose){
            Log.d("verbose", jObj.toString())
            Log.d(TAG , "$TAG$jObj")
        }

        return jObj
    }
}
