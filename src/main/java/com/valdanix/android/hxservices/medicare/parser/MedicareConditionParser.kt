/*
 * Turns one diagnosis of an ExplanationOfBenefit-style claim into a Condition JSON object, picked
 * by a composite id. parse joins the claim id and each diagnosis sequence as id_sequence and stops
 * at the first that equals originalId. That diagnosis, together with the claim's status,
 * billablePeriod, careTeam and facility, fills the output. A second object, stored under rawCodes,
 * records the plain claim id, the Condition type and the same provider and facility summaries. The
 * summaries come from the Api's medicareApi.providerUtils, and the Api's current care service
 * supplies sourceId.
 */
package com.valdanix.android.hxservices.medicare.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONObject

class MedicareConditionParser (
    var api: Api,
    val utils: MedicareParserUtils
) {

    companion object{
        var TAG: String? = "MedicareConditionParser"
    }


    /*
    "resourceType":"ExplanationOfBenefit",
    "id":"eobKXT920LEE604E60L6JF00NA01ZZ012345",
    "type":{
        "coding":[
            {
                "system":"https://bluebutton.cms.gov/resources/codesystem/eob-type",
                "code":"CARRIER",
                "display":"Carrier Claim"
            }
        ]
    },
    "item":[
     {
      "extension": [
        {
          "url": "https://bluebutton.cms.gov/resources/variables/betos_cd",
          "valueCoding": {
            "system": "https://bluebutton.cms.gov/resources/codesystem/betos",
            "code": "O1C",
            "display": "Primary Care Visit and Consultation"
          }

                             "diagnosis":{
                                "diagnosisCodeableConcept":{
                                   "coding":[
                                      {
                                         "system":"http://hl7.org/fhir/sid/icd-10",
                                         "code":"Z98890",
                                         "display":"Other specified postprocedural states"
                                      }
                                   ]
                                },
       "status":{
          "coding":[
             {
                "system":"http://hl7.org/fhir/claim-status",
                "code":"active",
                "display":"active"
             }
          ]
       },
     */

    fun parse(originalId: String, resourceJson: JSONObject): JSONObject? {
        if (api.isVerbose()) {
            Log.d("verbose", "MedicareConditionParser() parse()")
            Log.d(TAG, "MedicareConditionParser() parse()")
        }

        // The claim must carry an id, because org.json getString throws JSONException when the key
        // is missing.
        val id = resourceJson.getString("id")

        // search diagnoses for the id
        if (resourceJson.has("diagnosis")) {
            val diags = resourceJson.getJSONArray("diagnosis")
            for (i in 0..diags.length() - 1) {
                val diag = diags.getJSONObject(i)
                // Only diagnoses with both a concept and a sequence can match. For example, claim
                // id eob7 with sequence 2 gives eob7_2, which must equal originalId exactly.
                if (diag.has("diagnosisCodeableConcept") && diag.has("sequence")) {
                    val seq = diag.getString("sequence")

                    val foundId = "${id}_${seq}"

                    // The first match returns at once, so any later diagnosis that yields the same
                    // composite id is never read.
                    if (foundId == originalId) {

                        val output = JSONObject()
                        // The output id is the composite originalId, while rawCodes keeps the
                        // plain claim id.
                        output.put(OutputModelConstants.id, originalId)

                        // Copy in diagnosis
                        output.putObject("diagnosisCodeableConcept", diag)


                        // rawCodes holds the claim id, the Condition type, and whichever provider
                        // and facility summaries are set further down.
                        val rawCode = JSONObject()
                        rawCode.put(OutputModelConstants.id, id)
                        rawCode.put(OutputModelConstants.resourceType, "Condition")



                        output.putValue(OutputModelConstants.status, resourceJson)
                        output.put(OutputModelConstants.resourceType, "Condition")


                        output.putObjectRenameTo("billablePeriod", OutputModelConstants.period, resourceJson)

                        // Current care service id
                        val careService = api.currentCareService
                        if (careService != null)
                            output.put(OutputModelConstants.sourceId, careService.id)

                        // Provider summaries are written to both output and rawCodes only when
                        // non-null. The raw careTeam array is copied either way.
                        if (resourceJson.has("careTeam")) {
                            val careTeamArr = resourceJson.getJSONArray("careTeam")
                            val provider = api.medicareApi.providerUtils.getProviderJson(careTeamArr)
                            if (provider != null) {
                                output.put(OutputModelConstants.providers, provider)
                                rawCode.put(OutputModelConstants.providers, provider)
                            }
                            output.put("careTeam", careTeamArr)
                        }
                        // The facility object is summarised by getFacilityJson. A null result
                        // leaves facility out of both output and rawCodes.
                        if (resourceJson.has(OutputModelConstants.facility)) {
                            val facilityJson = resourceJson.getJSONObject(OutputModelConstants.facility)
                            val facility = api.medicareApi.providerUtils.getFacilityJson(facilityJson)
                            if (facility != null) {
                                output.put(OutputModelConstants.facility, facility)
                                rawCode.put(OutputModelConstants.facility, facility)
                            }
                        }

                        output.put("rawCodes",rawCode)

                        if (api.isVerbose()) Log.d("verbose","codes=${rawCode}")

                        return output
                    }
                }
            }
        }

        // null is returned when there is no diagnosis array or when no diagnosis produces
        // originalId.
        return null
    }


}
