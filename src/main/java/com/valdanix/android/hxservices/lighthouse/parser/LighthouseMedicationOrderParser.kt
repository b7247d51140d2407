/*
 * Maps a MedicationOrder resource into a new JSONObject of selected plain values, objects and the
 * dosageInstruction array. It returns null for any present resourceType other than
 * MedicationOrder. Unlike the allergy and immunization parsers, it reads no care service and adds
 * neither a sourceId nor a deleteArray.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.putArray
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

class LighthouseMedicationOrderParser(var api: Api) : LighthouseTypeParser {
    private var TAG = LighthouseMedicationOrderParser::class.java.simpleName

    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key))
            jsonObject.put(key, resource.getString(key))
    }

    override
    fun parse(resource: JSONObject): JSONObject? {
        // A resource without resourceType is still parsed; only a different value returns null.
        if (resource.has("resourceType") &&
                resource.getString("resourceType") != "MedicationOrder")
            return null

        LighthouseUtils(api)

        if (api.isVerbose()) {
            Log.d("verbose", TAG + ", parse()")
            Log.d(TAG, TAG + ", parse()")
        }

        var jObj = JSONObject()
        // id is read with getString, so a resource without an id throws JSONException here instead
        // of being skipped like the optional fields.
        jObj.put("id", resource.getString("id"))
        jObj.putValue("status", resource)
        jObj.putValue("dateWritten", resource)
        jObj.putValue("dateEnded", resource)
        jObj.putArray("dosageInstruction", resource)
        jObj.putObject("medicationReference", resource)
        jObj.putObject("prescriber", resource)
        jObj.putValue("resourceType", resource)
        jObj.putObject("prescriber", resource)
        jObj.putObject("dispenseRequest", resource)
        jObj.putObject("priorPrescription", resource)

        if (api.isVerbose()) {
            Log.d("verbose", jObj.toString())
            Log.d(TAG, TAG + jObj)
        }

        return jObj
    }


}
