/*
 * Searches a resource's items for the one whose "resourceId_sequence" id equals a requested id and
 * builds a MedicationStatement JSON object for it. It returns null when nothing matches. The
 * result takes status, the billablePeriod and providers from the resource, an effectivePeriod from
 * servicedDate and a dosage from the item's quantity. It also gets the Api's current care service
 * id as sourceId and a facility resolved from the resource. A nested rawCodes object records the
 * id, a "Medication" type and any resolved providers and facility.
 */
package com.valdanix.android.hxservices.hp.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONArray
import org.json.JSONObject

class MedicareMedicationParser(var api: Api, val utils: MedicareParserUtils) {

    companion object {
        var TAG = MedicareMedicationParser::class.java.simpleName
    }

    /**
     * getString throws JSONException if the resource has no id. For id "abc", only originalId
     * "abc_3" selects the item with sequence "3".
     */
    fun parse(originalId: String, resourceJson: JSONObject): JSONObject? {
        val output = ArrayList<JSONObject>()
        val logTag = "verbose" // put here for convenience to enable filtering
        if (api.isVerbose) {
            Log.d(logTag, "MedicareMedicationParser() parse()")
            Log.d(TAG, "MedicareMedicationParser() parse()")
        }

        val parentId = resourceJson.getString("id")

        if (api.isVerbose) {
            Log.d(logTag, "$TAG testing if id=$parentId is a medication")
            Log.d(TAG, "testing if id=$parentId is a medication")
            Log.d("id", "testing if id=$parentId is a medication")
        }

        // A resource with no item array never matches and falls through to return null.
        if (resourceJson.has("item")) {
            val itemArr = resourceJson.getJSONArray("item")
            val itemCt = itemArr.length()
            for (ii in 0 until itemCt) {
                val item = itemArr.getJSONObject(ii)
                if (item.has("service") && item.has("sequence")) {
                    val sequence = item.getString("sequence")
                    val itemId = "${parentId}_$sequence"
                    // The first match is returned at once, so any later item with the same
                    // sequence is never looked at.
                    if (itemId == originalId) {
                        if (api.isVerbose) {
                            Log.d(logTag, "${TAG}found  matching id=$parentId, $itemId")
                            Log.d(TAG, "found  matching id=$parentId, $itemId")
                        }

                        val medicationObj = JSONObject()
                        medicationObj.put(OutputModelConstants.id, itemId)

                        val rawCodes = JSONObject()
                        rawCodes.put(OutputModelConstants.id, itemId)
                        // rawCodes is tagged "Medication" while the output object below is tagged
                        // "MedicationStatement".
                        rawCodes.put(OutputModelConstants.resourceType, "Medication")

                        medicationObj.put(OutputModelConstants.resourceType, "MedicationStatement")
                        medicationObj.putValue(OutputModelConstants.status, resourceJson)
                        medicationObj.putObjectRenameTo(
                            "billablePeriod",
                            OutputModelConstants.period,
                            resourceJson
                        )
                        // servicedDate, from the item when it has one, else from the resource,
                        // becomes a one-day effectivePeriod, trimmed by trimDateStr, alongside the
                        // billablePeriod period rather than replacing it.
                        val dateSource = if (item.has("servicedDate")) item else resourceJson
                        if (dateSource.has("servicedDate")) {
                            val servicedDate = dateSource.getString("servicedDate")
                            val servicedDateTrim = servicedDate.trimDateStr()
                            val effectivePeriod = JSONObject()
                            effectivePeriod.put(OutputModelConstants.start, servicedDateTrim)
                            effectivePeriod.put(OutputModelConstants.end, servicedDateTrim)
                            medicationObj.put("effectivePeriod", effectivePeriod)
                        }

                        // careTeam -> providers
                        if (resourceJson.has("careTeam")) {
                            // getJSONArray throws if careTeam is not an array; a null provider
                            // result still keeps the raw array.
                            val careTeamArr = resourceJson.getJSONArray("careTeam")
                            val providers =
                                api.medicareApi.providerUtils.getProviderJson(careTeamArr)
                            if (providers != null) {
                                medicationObj.put(OutputModelConstants.providers, providers)
                                rawCodes.put(OutputModelConstants.providers, providers)
                            }
                            medicationObj.put("careTeam", careTeamArr)
                        }

                        val currentCareService = api.currentCareService
                        if (currentCareService != null) {
                            medicationObj.put(
                                OutputModelConstants.sourceId,
                                currentCareService.id
                            )
                        }

                        if (resourceJson.has(OutputModelConstants.facility)) {
                            // The whole resource is passed here, unlike the immunization parser,
                            // which passes only the facility object to getProviderJson.
                            val facility =
                                api.medicareApi.providerUtils.getFacilityJson(resourceJson)
                            if (facility != null) {
                                medicationObj.put(OutputModelConstants.facility, facility)
                                rawCodes.put(OutputModelConstants.facility, facility)
                            }
                        }

                        // Without a quantity object or its value, no dosage key is written at all.
                        if (item.has(OutputModelConstants.quantity)) {
                            val quantityObj = item.getJSONObject(OutputModelConstants.quantity)
                            if (quantityObj.has(OutputModelConstants.value)) {
                                // A quantity {value: 30} yields dosage [{quantityQuantity: {value:
                                // 30.0}}]; a value that cannot be read as a double throws
                                // JSONException.
                                val quantity = quantityObj.getDouble(OutputModelConstants.value)
                                val dosageQuantity = JSONArray()
                                val obj = JSONObject()
                                val quantityQuantity = JSONObject()
                                quantityQuantity.put(OutputModelConstants.value, quantity)
                                obj.put("quantityQuantity", quantityQuantity)
                                dosageQuantity.put(obj)
                                medicationObj.put(OutputModelConstants.dosage, dosageQuantity)
                            }
                        }

                        medicationObj.put("rawCodes", rawCodes)
                        return medicationObj
                    }
                }
            }
        }

        // Reached when there is no item array or no item id equals originalId.
        return null
    }
}
