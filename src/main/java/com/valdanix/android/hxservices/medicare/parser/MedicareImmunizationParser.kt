package com.valdanix.android.hxservices.medicare.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONObject

/**
 * Turns every service item of an ExplanationOfBenefit into its own Immunization object.
 */
class MedicareImmunizationParser (
    var api: Api,
    val utils: MedicareParserUtils)  {

    companion object{
        var TAG: String = MedicareImmunizationParser::class.java.simpleName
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
        }
      ],
      "sequence": 1,

      "revenue": {
        "coding": [
          {
            "system": "https://bluebutton.cms.gov/resources/codesystem/revenue-center",
            "code": "0514",
            "display": "Rural Health Clinic"
          }
        ]
      },
      "service": {
        "coding": [
          {
            "system": "http://www.ama-assn.org/go/cpt",
            "code": "99207",
            "display": "Office or other outpatient visit for the evaluation and management of an established patient, which requires these components: A problem focused history; A problem focused examination; and Straightforward medical decision making. Counseling and coordination of care with other physicians, other qualified health care professionals, or agencies are provided consistent with the nature of the problem and the patient's and/or family's needs. Usually, the presenting problem(s) are self limited or minor. Physicians typically spend 5 minutes face-to-face with patients and/or families."
          }
        ]
      },
      "quantity": {
        "value": 1
      },
      "locationCodeableConcept": {
        "coding": [
          {
            "system": "https://bluebutton.cms.gov/resources/variables/prvdr_state_cd",
            "code": "AL",
            "display": "Alabama"
          },
          {
            "system": "https://bluebutton.cms.gov/resources/codesystem/carrier-area",
            "code": "07000",
            "display": "Alabama, entire state"
          }
        ]
      },
      "servicedDate": "2017-08-18"
    }

     */


    fun parse(resourceJson: JSONObject): List<JSONObject> {

        val immunizationList = mutableListOf<JSONObject>()
        if (api.isVerbose()) {
            Log.d("verbose", "MedicareImmunizationParser() parse()")
            Log.d(TAG, "MedicareImmunizationParser() parse()")
        }

        // A resource without an id gives an empty list, not an error.
        if (!resourceJson.has(OutputModelConstants.id)) return immunizationList
        val id = resourceJson.getString("id")


        // each service item becomes one immunization
        if (resourceJson.has("item")) {
            val items = resourceJson.getJSONArray("item")
            // An empty item array or items lacking service or sequence give no entries; the result
            // may be empty.
            for (i in 0..items.length() - 1) {
                val item = items.getJSONObject(i)
                if (item.has("service") && item.has("sequence")) {
                    val seq = item.getString("sequence")


                        // item has
                        //  "service":
                        // "servicedDate" or "servicedPeriod"
                        //  patient
                        //  meta
                        // "billablePeriod"
                        // "provider"
                        // "facility"
                        // "item":[
                        //A. Sequence: 1
                        //B. Extension[]:
                        //1. url: https://bluebutton.cms.gov/resources/variables/betos_cd
                        //a. CODE: code = O1C,
                        //b. SYSTEM: system = https://bluebutton.cms.gov/resources/codesystem/betos
                        //c. DISPLAY: display = Primary Care Visite and Consultation
                        //C. Revenue:
                        //1. Coding[]:
                        //a. CODE: code = 0514
                        //b. SYSTEM: system = https://bluebutton.cms.gov/resources/codesystem/revenue-center
                        //c. DISPLAY: display = Rural Health Clinic
                        //D. Service
                        //1. Coding[]:
                        //a. CODE: code = 99207,
                        //b. SYSTEM: system = http://www.ama-assn.org/go/cpt
                        //c. DISPLAY: 'Office or other outpatient visit for the evaluation and management of an established patient, which requires these components: A problem focused history; A problem focused examination; and Straightforward medical decision making. Counseling and coordination of care with other physicians, other qualified health care professionals, or agencies are provided consistent with the nature of the problem and the patients and/or families needs. Usually, the presenting problem(s) are self limited or minor. Physicians typically spend 5 minutes face-to-face with patients and/or families.'
                        //E. Quantity: 'value': 1,
                        //F. LocationCodeableConcept
                        //1. Coding
                        //a. CODE: code = AL
                        //b. SYSTEM: system = https://bluebutton.cms.gov/resources/variables/prvdr_state_cd
                        //c. DISPLAY: display = Alabama
                        //2. Coding
                        //a. CODE: CODE = 07000
                        //b. SYSTEM: = https://bluebutton.cms.gov/resources/codesystem/carrier-area
                        //c. DISPLAY: display = 'Alabama, entire state'
                        //G. ServicedDate: serviedate = 2017-08-18

                    val output = JSONObject()
                    // Same "<id>_<sequence>" form the other parsers match against, for example
                    // "eob1_1".
                    output.put(OutputModelConstants.id, "${id}_${seq}")

                    val rawCode = JSONObject()
                    rawCode.put(OutputModelConstants.id, "${id}_${seq}")
                    rawCode.put(OutputModelConstants.resourceType, "Immunization")

                    // Copy in service
                    // putObjectRenameTo is given the item as the source, so it copies the item's
                    // "service" object as the code.
                    output.putObjectRenameTo("service", OutputModelConstants.code, item)
                    output.put(OutputModelConstants.resourceType, "Immunization")
                    output.putValue(OutputModelConstants.status, resourceJson)

                    // copy in serviced date
                    val dateSource = if (item.has("servicedPeriod") || item.has("servicedDate")) item else resourceJson
                    if (dateSource.has("servicedPeriod")) {
                        output.putObjectRenameTo("servicedPeriod", OutputModelConstants.period, dateSource)
                    } else if (dateSource.has("servicedDate")) {
                        // A single serviced date becomes a period whose start and end are both
                        // that date, for example "2017-08-18" for both.
                        val servicedDateStr = dateSource.getString("servicedDate")
                        val period = JSONObject()
                        period.put(OutputModelConstants.start, servicedDateStr)
                        period.put(OutputModelConstants.end, servicedDateStr)
                        output.put(OutputModelConstants.period, period)
                    } else
                        output.putObjectRenameTo("billablePeriod", OutputModelConstants.period, resourceJson)

                    if (resourceJson.has("careTeam")) {
                        // careTeam is read as an array.
                        val careTeamArr = resourceJson.getJSONArray("careTeam")
                        val provider = api.medicareApi.providerUtils.getProviderJson(careTeamArr)
                        if (provider != null) {
                            output.put(OutputModelConstants.providers, provider)
                            rawCode.put(OutputModelConstants.providers, provider)
                        }
                        output.put("careTeam", careTeamArr)
                    }

                    // Current care service id
                    val careService = api.currentCareService
                    if (careService != null)
                        output.put(OutputModelConstants.sourceId, careService.id)


                    if (resourceJson.has(OutputModelConstants.facility)) {
                        val facilityJson = resourceJson.getJSONObject(OutputModelConstants.facility)
                        val facility = api.medicareApi.providerUtils.getProviderJson(facilityJson)
                        if (facility != null) {
                            output.put(OutputModelConstants.facility, facility)
                            rawCode.put(OutputModelConstants.facility, facility)
                        }
                    }

                    output.put("rawCodes",rawCode)

                    // Items are appended in array order, so the list follows item order.
                    immunizationList+=output
                }

            }
        }

        return immunizationList
    }




}
