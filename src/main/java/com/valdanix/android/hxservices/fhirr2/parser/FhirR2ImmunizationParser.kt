/*
 * Maps a FHIR R2 Immunization resource to a flat JSONObject. parse() rejects only resources whose
 * resourceType is present and not "Immunization". It copies id, dates, status, the wasNotGiven
 * flag, vaccineCode and lotNumber through the put helpers, and stamps sourceId from the current
 * care service or "Unknown". It also attaches a deleteArray naming "vaccineCode".
 */
package com.valdanix.android.hxservices.fhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putBool
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils

import org.json.JSONArray
import org.json.JSONObject

class FhirR2ImmunizationParser(var api:Api): FhirR2TypeParser {
    private var TAG = "FhirR2ImmunizationParser"
    private fun addValue(resource:JSONObject, key:String, jsonObject: JSONObject){
        if( resource.has(key)){
            jsonObject.put(key, resource.getString(key))
        }
    }

    override fun parse(resource: JSONObject): JSONObject? {
        FhirR2Utils(api)
        if(api.isVerbose) {
            Log.d("verbose", "FhirR2ImmunizationParser::parse()")
        }


        // The type check comes after the verbose log, so rejected resources are still logged when
        // verbose.
        if(resource.has("resourceType")&&resource.getString("resourceType") != "Immunization"){
            return null
        }
        val jObj = JSONObject()

        jObj.putValue("id", resource)
        if(resource.has("id")&&resource.getString("id") == "T50mhquMuoEbzSUCtafvV5gB")
            Log.d("tag","sdfsd")
        if(resource.has("id")&&resource.getString("id") == "TKtDqnk2OKv1DYiUX4RaVrCUpqarNbPni9OUTQLtglxgB"){
            Log.d("test","art")
        }
        jObj.putValue("resourceType", resource)
        jObj.putValue("date", resource)
        jObj.putValue("status", resource)
        // wasNotGiven goes through putBool rather than putValue; it is the only field copied that
        // way here.
        jObj.putBool("wasNotGiven", resource)
        jObj.putValue("reported", resource)
        jObj.putObject("vaccineCode", resource)
        jObj.putValue("lotNumber", resource)

        // Without a current care service the source becomes "Unknown"; otherwise the service id is
        // written.
        if(api.currentCareService == null || jObj.put("sourceId" , api.currentCareService?.id ) == null){
            jObj.put("sourceId","Unknown")
        }
        if(api.isVerbose) {
            Log.d("verbose", "parsed $jObj")
            Log.d(TAG, "parsed $jObj")
        }
        val deleteArray = JSONArray()


        // Names vaccineCode under a "key" entry; the array is returned on the object as
        // deleteArray.
        deleteArray.putObject("key","vaccineCode")
        jObj.put("deleteArray", deleteArray)

        if(api.isVerbose) {
            Log.d("verbose", "deleteArray $deleteArray")
            Log.d(TAG, "deleteArray $deleteArray")
        }
        return jObj
    }
}
