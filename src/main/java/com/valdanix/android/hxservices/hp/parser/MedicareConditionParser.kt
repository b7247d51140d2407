/*
 * Builds one Condition JSON object for a single diagnosis inside a claim resource, chosen by
 * originalId, which is the claim id and the diagnosis sequence joined by "_". It scans the
 * diagnosis array and skips entries that lack a codeable concept or sequence, or whose composed id
 * differs. For the first match it fills the output with the concept, status, period, sourceId,
 * providers and facility. It also attaches a rawCodes object that carries the claim id, the type
 * and the same provider and facility data. When no diagnosis matches it returns null.
 */
package com.valdanix.android.hxservices.hp.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.medicare.ProviderUtils
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue

import org.json.JSONObject

class MedicareConditionParser (var api: Api, val utils: MedicareParserUtils)  {
    fun parse(originalId: String, resourceJson: JSONObject): JSONObject? {
        if (api.isVerbose) {
            Log.d("verbose", "MedicareConditionParser() parse()")
            Log.d(TAG, "MedicareConditionParser() parse()")
        }

        // The resource must have an id: there is no has check here, so getString throws
        // JSONException when it is missing.
        val resourceId = resourceJson.getString("id")
        if (resourceJson.has("diagnosis")) {
            val diagnosisArr = resourceJson.getJSONArray("diagnosis")
            for (idiag in 0..diagnosisArr.length()-1) {
                val diagJson = diagnosisArr.getJSONObject(idiag)
                if (diagJson.has("diagnosisCodeableConcept") && diagJson.has("sequence")) {
                    //each diagnosis within a claim can output to the condition resource
                    //the condition id is the claim id plus the diagnosis sequence
                    val conditionId = resourceId + "_" + diagJson.getString("sequence")
                    // Example: claim id "C1" with sequence "2" gives "C1_2", so only originalId
                    // "C1_2" continues. Every other diagnosis of that claim is skipped.
                    if (conditionId!=originalId) {
                        continue
                    }
                    val output = JSONObject()
                    // originalId equals conditionId at this point, so the output id is the
                    // composed claim-and-sequence id, while rawCodes keeps the bare claim id.
                    output.put(OutputModelConstants.id, originalId)
                    output.putObject("diagnosisCodeableConcept", diagJson)

                    // raw codes, attached to the output as rawCodes
                    val codes=JSONObject()
                    codes.put(OutputModelConstants.id, resourceId)
                    codes.put(OutputModelConstants.resourceType, "Condition")
                    output.putValue(OutputModelConstants.status, resourceJson)
                    output.put(OutputModelConstants.resourceType, "Condition")

                    // billablePeriod => period
                    output.putObjectRenameTo("billablePeriod", OutputModelConstants.period, resourceJson)

                    val careService = api.currentCareService
                    if (careService!=null)
                        output.put(OutputModelConstants.sourceId, careService.id)

                    if (resourceJson.has("careTeam")){
                        val careTeamArr = resourceJson.getJSONArray("careTeam")
                        val providerUtils: ProviderUtils = api.medicareApi.providerUtils
                        val content:List<JSONObject>?  = providerUtils.getProviderJson(careTeamArr)
                        if (content!=null) {
                            output.put(OutputModelConstants.providers, content)
                            // The same provider list object is put into both output and rawCodes.
                            codes.put(OutputModelConstants.providers, content)
                        }

                        // also keep the raw careTeam at the top level
                        output.put("careTeam", careTeamArr)
                    }

                    if (resourceJson.has(OutputModelConstants.facility)) {
                        val facilityJson = resourceJson.getJSONObject(OutputModelConstants.facility)
                        val facilityUtil: ProviderUtils = api.medicareApi.providerUtils
                        // Unlike the allergy parser, facility uses getFacilityJson, and a null
                        // result leaves facility out of both output and rawCodes.
                        val content:JSONObject?  = facilityUtil.getFacilityJson(facilityJson)
                        if (content!=null) {
                            output.put(OutputModelConstants.facility, content)
                            codes.put(OutputModelConstants.facility, content)
                        }
                    }

                    output.put("rawCodes", codes)
                    if (api.isVerbose) { Log.d("verbose", "codes=${codes}") }

                    // Returns on the first matching diagnosis, so any later diagnosis with the
                    // same sequence is never looked at.
                    return output
                }
            }
        }
        // Reached when there is no diagnosis array or no diagnosis yields originalId.
        return null
    }

    companion object {
        var TAG = MedicareConditionParser::class.java.simpleName
    }

}
