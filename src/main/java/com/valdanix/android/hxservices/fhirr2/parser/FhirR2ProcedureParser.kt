/*
 * Converts one Procedure JSON resource into an output object with id, resourceType, code and
 * sourceId, returning null for resources of another type. Along the way it passes the first
 * performer's actor to a doctor lookup on api. sourceId comes from api's current care service at
 * call time.
 */
package com.valdanix.android.hxservices.fhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils

import org.json.JSONObject

class FhirR2ProcedureParser(api: Api) : FhirR2TypeParser {
    private val TAG = "FhirR2ProcedureParser"
    var api: Api

    init {
        this.api = api
    }


    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            jsonObject.put(key, resource.getString(key))
        }
    }


    /**
     * Unlike the MedicationStatement parser, a resource without resourceType is accepted here, and
     * its output simply has no resourceType key.
     */
    override fun parse(resource: JSONObject): JSONObject? {
        if (resource.has("id")) {
            val id = resource.getString("id")
            if (id == "TRRo1BjAvoNeqeSdcG7yevQO5QSbjj-z.uD20K4ghpnsB") {
                Log.d("verbose", "id=$id")
            }
        }

        var resourceType: String? = null
        if (resource.has("resourceType")) {
            resourceType = resource.getString("resourceType")
            if (resourceType != "Procedure") {
                return null
            }
        }

        var fhirr2Utils = FhirR2Utils(api)

        if (api.isVerbose) {
            Log.d("verbose", "$TAG, parse()")
            Log.d(TAG, "$TAG, parse()")
        }

        val jsonObject = JSONObject()

        jsonObject.putValue("id", resource)
        if (resourceType != null) {
            jsonObject.put("resourceType", resourceType)
        }
        jsonObject.putObject("code", resource)


        // Only the first performer is looked at, and only when it has an actor. getDoctor receives
        // the actor and the whole resource, and nothing it returns is written into jsonObject.
        if (resource.has("performer")) {
            val performer = resource.getJSONArray("performer")
            if (performer.length() > 0) {
                val firstPerformer = performer.getJSONObject(0)

                if (firstPerformer.has("actor")) {
                    val actor = firstPerformer.getJSONObject("actor")
                    api.humanaApi.getDoctor(actor, resource)
                }
            }
        }



        // With no current care service, sourceId is the literal "Unknown"; otherwise it takes the
        // service's id.
        val currentCareService = api.currentCareService
        if (currentCareService == null || jsonObject.put("sourceId", currentCareService.id) == null) {
            jsonObject.put("sourceId", "Unknown")
        }



        if (api.isVerbose) {
            Log.d("verbose", "sending to web$jsonObject")
            Log.d(TAG, "sending to web$jsonObject")
        }

        return jsonObject
    }

}
