/*
 * Turns one claim-like resource into an AllergyIntolerance JSON object. It copies id and status,
 * takes a diagnosis codeable concept as code, renames billablePeriod to period, and tags the
 * current care service id as sourceId. Provider data comes from careTeam and facility through the
 * shared medicare ProviderUtils. It returns null only when the resource lacks an id.
 */
package com.valdanix.android.hxservices.hp.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.medicare.ProviderUtils
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue

import org.json.JSONObject

class MedicareAllergyIntoleranceParser (var api: Api, val utils: MedicareParserUtils)  {

    fun parse(originalId: String, resourceJson: JSONObject): JSONObject? {
        if (api.isVerbose) {
            Log.d("verbose", "MedicareAllergyParser() parse()")
            Log.d(TAG, "MedicareAllergyParser() parse()")
        }
        // Without an id there is no output at all, so the caller gets null instead of a partial
        // object.
        if (!resourceJson.has(OutputModelConstants.id)) return null
        val resourceId = resourceJson.getString("id")

        val allergyIntolerance = JSONObject()
        allergyIntolerance.putValue(OutputModelConstants.id, resourceJson)

        if (resourceJson.has("diagnosis")) {
            val diagnosisArr = resourceJson.getJSONArray("diagnosis")
            // Every diagnosis that has a diagnosisCodeableConcept writes to the same code key, so
            // with several diagnoses the value left depends on how putObjectRenameTo treats an
            // existing key.
            for (idiag in 0..diagnosisArr.length()-1) {
                val diagJson = diagnosisArr.getJSONObject(idiag)
                if (diagJson.has("diagnosisCodeableConcept")) {
                    allergyIntolerance.putObjectRenameTo(
                        "diagnosisCodeableConcept",
                        OutputModelConstants.code,
                        diagJson
                    )
                }
            }
        }
        allergyIntolerance.putValue(OutputModelConstants.status, resourceJson)
        // The type is fixed, whatever resourceType the input carried.
        allergyIntolerance.put(OutputModelConstants.resourceType, "AllergyIntolerance")

        // billablePeriod => period
        allergyIntolerance.putObjectRenameTo("billablePeriod", OutputModelConstants.period, resourceJson)

        val careService = api.currentCareService
        // sourceId is added only while a care service is current on api. Otherwise the key is
        // absent.
        if (careService!=null)
            allergyIntolerance.put(OutputModelConstants.sourceId, careService.id)

        if (resourceJson.has("careTeam")){
            // careTeam is read as an array, as in the condition parser.
            val careTeamArr = resourceJson.getJSONArray("careTeam")
            val providerUtils: ProviderUtils = api.medicareApi.providerUtils
            // The array overload returns a list or null. On null the providers key is left out,
            // but the raw careTeam array is still copied below.
            val content:List<JSONObject>?  = providerUtils.getProviderJson(careTeamArr)
            if (content!=null)
                allergyIntolerance.put(OutputModelConstants.providers, content)
            // also keep the raw careTeam at the top level
            allergyIntolerance.put("careTeam", careTeamArr)
        }

        if (resourceJson.has(OutputModelConstants.facility)) {
            val facilityJson = resourceJson.getJSONObject(OutputModelConstants.facility)
            val facilityUtil: ProviderUtils = api.medicareApi.providerUtils
            // Here facility goes through the object overload of getProviderJson. A null result
            // leaves the facility key out of the output.
            val content:JSONObject?  = facilityUtil.getProviderJson(facilityJson)
            if (content!=null)
                allergyIntolerance.put(OutputModelConstants.facility, content)
        }
        return allergyIntolerance
    }

    companion object {
        var TAG = MedicareAllergyIntoleranceParser::class.java.simpleName
    }
}
