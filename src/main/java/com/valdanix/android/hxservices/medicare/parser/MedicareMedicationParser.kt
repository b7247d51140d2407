/*
 * Turns one service item of a prescription-drug claim resource into a MedicationStatement JSON
 * object, picked by a composite id. parse builds id_sequence for each item that has both a service
 * and a sequence, and stops at the first one equal to originalId. For that item it copies the
 * claim's status and billablePeriod. It derives effectivePeriod from servicedDate and a dosage
 * from quantity, preferring the item's values over the claim's. Provider and facility summaries
 * come from the Api's medicareApi.providerUtils, and a rawCodes object records the composite id,
 * the Medication type and the same summaries.
 */
package com.valdanix.android.hxservices.medicare.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONObject

class MedicareMedicationParser (
    var api: Api,
    val utils: MedicareParserUtils)  {

    companion object{
        var TAG: String? = "MedicareMedicationParser"
    }


    /*
    Medication

    "resourceType":"ExplanationOfBenefit",
    "id":"MEDB0FFA2C38E5AA66EBFE15295CD811E42D4F9F135C699A0EB016D10",
    "type":{
        "coding":[
            {
                "system":"https://bluebutton.cms.gov/resources/codesystem/eob-type",
                "code":"PDE",
                "display":"Prescription Drug Event"
            }
        ]
     "billablePeriod":{
        "start": "2017-08-18",
        "end":"2017-08-18"
      },
     "careTeam":[
        {
          "item": [{
             "category": {
              "coding": [
                {
                  "system": "https://bluebutton.cms.gov/resources/codesystem/pde-care-team-role",
                  "code": "prescribing",
                  "display": "Prescribing Provider"
                }
              ]
            },
            },
              {
          "service" structure" : : [{
        // what service is being requested / return
        {
             "serviced" : <date> (option) when the service was provided
    "item": [
       displayed as
            Other Information
       "quantity": {
        "value": 30
      },
  */
    fun parse(originalId: String,resourceJson: JSONObject): JSONObject? {
        val immunizationList = mutableListOf<JSONObject>()
        if (api.isVerbose()) {
            Log.d("verbose", "MedicareMedicationParser() parse()")
            Log.d(TAG, "MedicareMedicationParser() parse()")
        }

        // The claim must carry an id, because org.json getString throws JSONException when the key
        // is missing.
        val id = resourceJson.getString("id")
        if (api.isVerbose()){
            Log.d("verbose", "${TAG} testing if id=${id} is a medication")
            Log.d(TAG, "testing if id=${id} is a medication")
            Log.d("id", "testing if id=${id} is a medication")
        }

        // search items for the id
        if (resourceJson.has("item")) {
            val items = resourceJson.getJSONArray("item")
            for (i in 0..items.length() - 1) {
                val item = items.getJSONObject(i)
                // Items without a service or a sequence are never candidates. For example, claim
                // id med9 with item sequence 3 gives med9_3.
                if (item.has("service") && item.has("sequence")) {
                    val seq = item.getString("sequence")
                    val foundId = "${id}_${seq}"

                    // Only the first matching item is used, since the method returns from inside
                    // the loop.
                    if (foundId==originalId) {
                        // we found the item we are after
                        if (api.isVerbose()) {
                            Log.d("verbose", "${TAG}found  matching id=${id}, ${foundId}")
                            Log.d(TAG, "found  matching id=${id}, ${foundId}")
                        }


                        val output = JSONObject()
                        // Both output and rawCodes use the composite id here, not the plain claim
                        // id.
                        output.put(OutputModelConstants.id, "${foundId}")

                        val rawCode = JSONObject()
                        rawCode.put(OutputModelConstants.id, "${foundId}")
                        rawCode.put(OutputModelConstants.resourceType, "Medication")


                        // The output is typed MedicationStatement, while rawCodes is typed
                        // Medication.
                        output.put(OutputModelConstants.resourceType, "MedicationStatement")
                        output.putValue(OutputModelConstants.status, resourceJson)

                        // startDate
                        output.putObjectRenameTo("billablePeriod", OutputModelConstants.period, resourceJson)

                        // The item's servicedDate, else the resource's, is trimmed and used for
                        // both the start and end of effectivePeriod; billablePeriod stays as period.
                        val dateSource = if (item.has("servicedDate")) item else resourceJson
                        // When neither the item nor the claim has a servicedDate, effectivePeriod
                        // is left out and only the period taken from billablePeriod remains.
                        if (dateSource.has("servicedDate")) {
                            val servicedDate = dateSource.getString("servicedDate")
                            val startDate = servicedDate.trimDateStr()
                            val period = JSONObject()
                            period.put(OutputModelConstants.start, startDate)
                            period.put(OutputModelConstants.end, startDate)
                            output.put("effectivePeriod", period)
                        }


                        // The raw careTeam array is copied even when no provider summary is
                        // produced.
                        if (resourceJson.has("careTeam")) {
                            val careTeamArr = resourceJson.getJSONArray("careTeam")

                            val providers = api.medicareApi.providerUtils.getProviderJson(careTeamArr)
                            if (providers != null) {
                                output.put(OutputModelConstants.providers, providers)
                                rawCode.put(OutputModelConstants.providers, providers)
                            }
                            output.put("careTeam", careTeamArr)
                        }

                        // Current care service id
                        val careService = api.currentCareService
                        // sourceId is written only when the Api has a current care service.
                        if (careService != null)
                            output.put(OutputModelConstants.sourceId, careService.id)


                        // A non-null facility summary is written to both output and rawCodes. A
                        // null summary leaves both without a facility key.
                        if (resourceJson.has(OutputModelConstants.facility)) {
                            val facility = api.medicareApi.providerUtils.getFacilityJson(resourceJson)
                            if (facility != null) {
                                output.put(OutputModelConstants.facility, facility)
                                rawCode.put(OutputModelConstants.facility, facility)
                            }


                        }

                        // Dosage
                        // item->quantity->value, else resource->quantity->value
                        val quantitySrc = if (item.has(OutputModelConstants.quantity)) item else resourceJson
                        // The item's quantity is used whenever the item has one, even if that
                        // quantity lacks a value. In that case the claim's quantity is not
                        // consulted and no dosage is added.
                        if (quantitySrc.has(OutputModelConstants.quantity)) {
                            val quantityObj = quantitySrc.getJSONObject(OutputModelConstants.quantity)
                            if (quantityObj.has( OutputModelConstants.value )) {
                                // getDouble turns a value such as 30 into 30.0, so dosage becomes
                                // a one-element array holding quantityQuantity with value 30.0. A
                                // non-numeric value throws JSONException.
                                val quantityVal = quantityObj.getDouble(OutputModelConstants.value)

                                val dosageArray = JSONArray()
                                val dosageObj = JSONObject()
                                val qtyObj = JSONObject()
                                qtyObj.put(OutputModelConstants.value, quantityVal)
                                dosageObj.put("quantityQuantity", qtyObj)
                                dosageArray.put(dosageObj)

                                output.put(OutputModelConstants.dosage, dosageArray)
                            }
                        }

                        // rawCodes is attached just before the output is returned for the matched
                        // item.
                        output.put("rawCodes",rawCode)
                        return output

                    }

                }

            }
        }

        // null is returned when there is no item array or when no item yields originalId.
        return null
    }


}
