/*
 * Turns one JSON resource that has an id and an item array into a list of Immunization JSON
 * objects, one for each item that has both service and sequence. Each output joins the resource id
 * and the item sequence as its id, takes code from the item's service and a period from the item
 * or the resource, and takes shared fields from the parent resource and the Api. A nested rawCodes
 * object repeats the id and type plus any providers and facility that were resolved. A resource
 * without an id or an item array gives an empty list.
 */
package com.valdanix.android.hxservices.hp.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONObject

/**
 * The api supplies the verbose flag, the Medicare provider utils and the current care service that
 * parse reads.
 */
class MedicareImmunizationParser(var api: Api, val utils: MedicareParserUtils) {

    companion object {
        var TAG: String = MedicareImmunizationParser::class.java.simpleName
    }

    /**
     * Builds a fresh list on each call, so repeated calls on one resource give new, separate
     * objects.
     */
    fun parse(resourceJson: JSONObject): List<JSONObject> {
        val output = ArrayList<JSONObject>()
        val logTag = "verbose" // put here for convenience to enable filtering
        if (api.isVerbose) {
            Log.d(logTag, "MedicareImmunizationParser() parse()")
            Log.d(TAG, "MedicareImmunizationParser() parse()")
        }
        if (resourceJson.has(OutputModelConstants.id)) {
            val parentId = resourceJson.getString("id")
            if (resourceJson.has("item")) {
                val itemArr = resourceJson.getJSONArray("item")
                val itemCt = itemArr.length()
                for (ii in 0 until itemCt) {
                    val item = itemArr.getJSONObject(ii)
                    // Items that lack service or sequence are skipped without a trace, so the
                    // output can be shorter than the item array.
                    if (item.has("service") && item.has("sequence")) {
                        val sequence = item.getString("sequence")

                        val immunizationObj = JSONObject()
                        // For resource id "abc" and sequence "2" the id is "abc_2"; two items with
                        // the same sequence give two outputs with the same id.
                        immunizationObj.put(OutputModelConstants.id, "${parentId}_$sequence")

                        val rawCodes = JSONObject()
                        rawCodes.put(OutputModelConstants.id, "${parentId}_$sequence")
                        rawCodes.put(OutputModelConstants.resourceType, "Immunization")

                        // The item is passed as the source here, so code comes from each item's
                        // own service and not from the resource.
                        immunizationObj.putObjectRenameTo(
                            "service",
                            OutputModelConstants.code,
                            item
                        )

                        immunizationObj.put(OutputModelConstants.resourceType, "Immunization")

                        // Status, providers and facility come from the parent resource, so every
                        // item of one resource shares them.
                        immunizationObj.putValue(OutputModelConstants.status, resourceJson)

                        // Period source order is servicedPeriod, then servicedDate as a one-day
                        // period with equal start and end, read from the item when it has one, else
                        // from the resource; then billablePeriod.
                        val dateSource = if (item.has("servicedPeriod") || item.has("servicedDate")) item else resourceJson
                        if (dateSource.has("servicedPeriod")) {
                            immunizationObj.putObjectRenameTo(
                                "servicedPeriod",
                                OutputModelConstants.period,
                                dateSource
                            )
                        } else if (dateSource.has("servicedDate")) {
                            // Unlike the medication parser, the date is not trimmed, so a value D
                            // becomes {start: D, end: D} exactly as written.
                            val servicedDate = dateSource.getString("servicedDate")
                            val period = JSONObject()
                            period.put(OutputModelConstants.start, servicedDate)
                            period.put(OutputModelConstants.end, servicedDate)
                            immunizationObj.put(OutputModelConstants.period, period)
                        } else {
                            // This is reached only when neither the item nor the resource has
                            // servicedPeriod or servicedDate.
                            immunizationObj.putObjectRenameTo(
                                "billablePeriod",
                                OutputModelConstants.period,
                                resourceJson
                            )
                        }

                        // careTeam -> providers
                        if (resourceJson.has("careTeam")) {
                            // careTeam is read as an array, as in the medication parser.
                            val careTeamArr = resourceJson.getJSONArray("careTeam")
                            // A null result leaves providers out of both objects, but the raw
                            // careTeam array is still copied below.
                            val provider = api.medicareApi.providerUtils.getProviderJson(careTeamArr)
                            if (provider != null) {
                                immunizationObj.put(OutputModelConstants.providers, provider)
                                rawCodes.put(OutputModelConstants.providers, provider)
                            }
                            immunizationObj.put("careTeam", careTeamArr)
                        }

                        // Read from shared Api state, so every item gets the care service that is
                        // current at call time, or no sourceId when none is set.
                        val currentCareService = api.currentCareService
                        if (currentCareService != null) {
                            immunizationObj.put(
                                OutputModelConstants.sourceId,
                                currentCareService.id
                            )
                        }

                        // facility type -> facility
                        if (resourceJson.has(OutputModelConstants.facility)) {
                            // getJSONObject throws JSONException if facility is present but not an
                            // object, which aborts the whole parse.
                            val facilityJson =
                                resourceJson.getJSONObject(OutputModelConstants.facility)
                            val facility =
                                api.medicareApi.providerUtils.getProviderJson(facilityJson)
                            if (facility != null) {
                                immunizationObj.put(OutputModelConstants.facility, facility)
                                rawCodes.put(OutputModelConstants.facility, facility)
                            }
                        }

                        // Attached last so that rawCodes already holds the providers and facility
                        // added above.
                        immunizationObj.put("rawCodes", rawCodes)
                        output.add(immunizationObj)
                    }
                }
            }
        }

        return output
    }
}
