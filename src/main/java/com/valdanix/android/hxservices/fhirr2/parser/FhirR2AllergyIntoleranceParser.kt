/*
 * Maps a FHIR R2 AllergyIntolerance resource to a flat JSONObject for the app's stores. parse()
 * rejects only resources whose resourceType is present and different, so a resource without
 * resourceType is still parsed. It copies selected fields through the putValue, putObject and
 * putArray helpers and tags the result with the current care service id or "Unknown". It also
 * attaches a deleteArray naming "substance".
 */
package com.valdanix.android.hxservices.fhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putArray
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils

import org.json.JSONArray
import org.json.JSONObject

class FhirR2AllergyIntoleranceParser(var api: Api): FhirR2TypeParser {
    private var TAG:String = "FhirR2AllergyIntoleranceParser"

    private fun addValue(resource:JSONObject, key:String, jsonObject: JSONObject){
        if( resource.has(key)){
            jsonObject.put(key, resource.getString(key))
        }
    }

    override fun parse(resource: JSONObject): JSONObject? {
        // A resource with no resourceType passes this check.
        if(resource.has("resourceType")&&resource.getString("resourceType") != "AllergyIntolerance")
            return null

       FhirR2Utils(api)

        if(api.isVerbose){
            Log.d("verbose", "$TAG FhirR2AllertyIntoleranceParser::parse()")
            Log.d(TAG, "FhirR2AllergyIntoleranceParser::parse()")
        }
        val jObj = JSONObject()

        jObj.putValue("id", resource)
        jObj.putValue("resourceType", resource)
        jObj.putValue("recordedDate", resource)
        jObj.putValue("status", resource)
        jObj.putValue("criticality", resource)

        jObj.putValue("onset", resource)

        jObj.putObject("substance", resource)
        jObj.putArray("reaction", resource)
        jObj.putObject("note", resource)

        // With no current care service the source is "Unknown"; otherwise the service id is
        // written.
        if(api.currentCareService == null || jObj.put("sourceId" , api.currentCareService?.id)  == null){
            jObj.put("sourceId", "Unknown")
        }

        if(api.isVerbose) {
            Log.d("verbose", "parsed $jObj")
            Log.d(TAG, "parsed $jObj")
        }

        val deleteArray = JSONArray()


        // Marks the substance field under a "key" entry; the array is stored as deleteArray on the
        // returned object.
        deleteArray.putObject("key", "substance")
        jObj.put("deleteArray", deleteArray)

        if(api.isVerbose) {
            Log.d("verbose", "deleteArray $deleteArray")
            Log.d(TAG, "deleteArray $deleteArray")
        }
        return jObj
    }
}
