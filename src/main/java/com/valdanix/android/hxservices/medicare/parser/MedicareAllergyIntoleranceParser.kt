/*
 * Builds one AllergyIntolerance-typed JSON object from an ExplanationOfBenefit-style claim
 * resource. parse reads the claim's id, diagnosis entries, status, billablePeriod, careTeam and
 * facility, and writes them under keys from OutputModelConstants. It also stamps the id of the
 * Api's current care service as the source. Provider and facility summaries come from the Api's
 * medicareApi.providerUtils, and the raw careTeam array is kept beside its summary. The parser
 * keeps no state of its own beyond the api and utils it is built with.
 */
package com.valdanix.android.hxservices.medicare.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONObject

class MedicareAllergyIntoleranceParser (
    var api: Api,
    val utils: MedicareParserUtils) {

    companion object{
        var TAG: String? = "MedicareAllergyIntoleranceParser"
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
            Log.d("verbose", "MedicareAllergyParser() parse()")
            Log.d(TAG, "MedicareAllergyParser() parse()")
        }
        // Without an id the resource is skipped and null is returned, so callers must handle null.
        // This check runs before any other key is read.
        if (!resourceJson.has(OutputModelConstants.id)) return null

        val id = resourceJson.getString("id")

        val output = JSONObject()
        output.putValue(OutputModelConstants.id,resourceJson)

        // Diagnosis entries that lack a diagnosisCodeableConcept are skipped. An absent or empty
        // diagnosis array adds no code at all.
        if (resourceJson.has("diagnosis")) {
            val diags = resourceJson.getJSONArray("diagnosis")
            for (i in 0..diags.length() - 1) {
                val diag = diags.getJSONObject(i)
                if (diag.has("diagnosisCodeableConcept")) {
                    output.putObjectRenameTo("diagnosisCodeableConcept", OutputModelConstants.code, diag)
                }
            }
        }
        output.putValue(OutputModelConstants.status, resourceJson)
        // resourceType is fixed to AllergyIntolerance, whatever the claim's own resourceType is.
        output.put(OutputModelConstants.resourceType, "AllergyIntolerance")

        output.putObjectRenameTo("billablePeriod", OutputModelConstants.period, resourceJson)

        // Current care service id
        val careService = api.currentCareService
        // sourceId is set only when the Api has a current care service; otherwise the key is
        // absent from the output.
        if (careService != null)
            output.put(OutputModelConstants.sourceId, careService.id)

        if (resourceJson.has("careTeam")) {
            // careTeam is read as an array, as in the condition parser.
            val careTeamArr = resourceJson.getJSONArray("careTeam")
            val provider = api.medicareApi.providerUtils.getProviderJson(careTeamArr)
            // A null provider summary leaves providers unset, but the raw careTeam array is still
            // copied below.
            if (provider != null)
                output.put(OutputModelConstants.providers,provider)
            output.put("careTeam",careTeamArr)
        }
        // facility is read as a JSON object here, unlike careTeam, which is read as an array. When
        // the summary comes back null, the output has no facility key even though the claim has
        // one.
        if (resourceJson.has(OutputModelConstants.facility)) {
            val careTeamArr = resourceJson.getJSONObject(OutputModelConstants.facility)
            val facility = api.medicareApi.providerUtils.getProviderJson(careTeamArr)
            if (facility != null)
                output.put(OutputModelConstants.facility,facility)
        }

        // The output is returned even when no diagnosis, period, provider or facility was found.
        return output
    }


}
