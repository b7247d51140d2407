/*
 * Walks the "entries" of a LinkEntries and reads each entry's "resource".
 * parseEntriesIntoCommonHealthCareObjects sends each resource to a handler chosen by its
 * resourceType, and parseCodes passes it to a supplied LighthouseTypeParser. The first method
 * creates a fresh handler for every entry and passes the same originalMap to each, so all handlers
 * in one call share that map. The second collects each resource together with the parser's result
 * and returns the list.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseAllergyIntoleranceHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseConditionHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseImmunizationHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseMedicationOrderHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseMedicationStatementHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseProcedureHandler
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class LighthouseParser(val api: Api) {

    private val TAG = "LighthouseParser"

    private var resource: JSONObject ?= null

    /**
     * Each handler receives the resource and originalMap. An entry without "resource" is skipped
     * and later entries are still processed.
     */
    fun parseEntriesIntoCommonHealthCareObjects(linkEntries: LinkEntries, originalMap: MutableMap<String, JSONObject>) {

        // An empty entries array runs no iterations and calls no handler.
        for (i in 0 until linkEntries.entries.length()) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG}method=parseEntriesIntoCommonHealthCareObjects() i=$i")
                Log.d(TAG, "${TAG}method=parseEntriesIntoCommonHealthCareObjects() i=$i")
            }
            val entriesObject = linkEntries.entries.getJSONObject(i)

            if (entriesObject != null) {
                if (!entriesObject.has("resource")) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=$i")
                        Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=")
                    }
                    continue
                } else {
                    val resource = entriesObject.getJSONObject("resource")
                    if (!resource.has("resourceType")) {
                        if (api.isVerbose()) {
                            Log.d("verbose", "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i")
                            Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i")
                        }
                    }

                    val resourceType = resource.getString("resourceType")
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG method=parseEntriesIntoCommonHealthCareObjects() resourceType =$resourceType")
                        Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() resourceType ==$resourceType")
                    }





                    // Lowercasing lets "AllergyIntolerance" and "allergyintolerance" match alike.
                    // The root locale is used, so the result does not depend on the device locale.
                    val resourceTypeLc = resourceType.lowercase(Locale.ROOT)
                    // Each handler is created, run through handle() at once and then dropped;
                    // resourceTypes outside the six branches are only logged in verbose mode.
                    when (resourceTypeLc) {
                        "allergyintolerance" -> {
                            LighthouseAllergyIntoleranceHandler(api, resource, originalMap).handle()
                        }
                        "condition" -> {
                            LighthouseConditionHandler(api, resource, originalMap).handle()
                        }
                        "medicationorder" -> {
                            LighthouseMedicationOrderHandler(api, resource, originalMap).handle()
                        }
                        "procedure" -> {
                            LighthouseProcedureHandler(api, resource, originalMap).handle()
                        }
                        "medicationstatement" -> {
                            LighthouseMedicationStatementHandler(api, resource, originalMap).handle()
                        }
                        "immunization" -> {
                            LighthouseImmunizationHandler(api, resource, originalMap).handle()
                        }
                        else -> {
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG method=parseEntriesIntoCommonHealthCareObjects() resourceType not handled $resourceType")
                                Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() resourceType not handled $resourceType")
                            }
                        }
                    }
                }
            }
        }
    }


    @Throws(JSONException::class)
    fun parseCodes(linkEntries: LinkEntries, parser: LighthouseTypeParser) : List<Pair<JSONObject,JSONObject>>{
        val list = mutableListOf<Pair<JSONObject,JSONObject>>()
        for (i in 0 until linkEntries.entries.length()) {
            // Loop through the resources

            if (api.isVerbose()) {
                Log.d("verbose", "${TAG}method=parseCodes() i=$i")
                Log.d(TAG, "${TAG}method=parseCodes() i=$i")
            }
            val entriesObject = linkEntries.entries.getJSONObject(i)
            if (entriesObject != null) {

                if (!entriesObject.has("resource")) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG method=parseCodes() no resource found in entry i=$i")
                        Log.d(TAG, " method=parseCodes() no resource found in entry i=")
                    }

                } else {

                    val resource = entriesObject.getJSONObject("resource")

                    // The parser decides which resources count; a JSONException it throws leaves
                    // parseCodes, and the pairs collected so far are not returned.
                    val parsed  = parser.parse(resource)

                    // A null result drops this resource without ending the loop.
                    if(parsed != null) {
                        list.add(Pair(resource,parsed))
                    }
                }
            }
        }
        return list
    }
}
