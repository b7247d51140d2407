/*
 * Walks the entries of a LinkEntries bundle in index order along two paths. parseCodes hands each
 * embedded resource to a caller-supplied FhirR2TypeParser and collects the accepted results.
 * parseEntriesIntoCommonHealthCareObjects instead dispatches each resource by its resourceType to
 * a handler. Each handler is built on the spot from this parser's emrKey and api, the resource and
 * the caller's shared originalMap, and its handle() runs at once. Entries without a resource are
 * skipped on both paths without stopping the walk.
 */
package com.valdanix.android.hxservices.fhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.fhirr2.handlers.FhirR2AllergyIntoleranceHandler
import com.valdanix.android.hxservices.fhirr2.handlers.FhirR2ConditionHandler
import com.valdanix.android.hxservices.fhirr2.handlers.FhirR2ImmunizationHandler
import com.valdanix.android.hxservices.fhirr2.handlers.FhirR2MedicationOrderHandler
import com.valdanix.android.hxservices.fhirr2.handlers.FhirR2MedicationStatementHandler
import com.valdanix.android.hxservices.fhirr2.handlers.FhirR2ObservationHandler
import com.valdanix.android.hxservices.fhirr2.handlers.FhirR2ProcedureHandler
import com.valdanix.android.hxservices.fhirr4.handlers.FhirR4MedicationRequestHandler

import java.util.Locale

import kotlin.Pair

import org.json.JSONObject

/**
 * emrKey is passed unchanged to every handler created in parseEntriesIntoCommonHealthCareObjects,
 * and api supplies the verbose flag for the logging.
 */
class FhirR2Parser(var emrKey: Int, val api: Api) {
    private val TAG = "FhirR2Parser"


    /**
     * Returns pairs of (original resource, parsed output) in entry order. For example, three
     * entries where one lacks a resource and one is rejected by the parser yield a one-element
     * list.
     */
    fun parseCodes(linkEntries: LinkEntries, parser: FhirR2TypeParser): List<Pair<JSONObject, JSONObject>> {
        val result = ArrayList<Pair<JSONObject, JSONObject>>()
        val length = linkEntries.entries.length()
        for (i in 0 until length) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "method=parseCodes() i=" + i)
                Log.d(TAG, TAG + "method=parseCodes() i=" + i)
            }

            val entry = linkEntries.entries.getJSONObject(i)
            if (entry == null) {

            } else {

                // An entry without a resource is logged only in verbose mode and produces no pair.
                if (!entry.has("resource")) {
                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " method=parseCodes() no resource found in entry i=" + i)
                        Log.d(TAG, " method=parseCodes() no resource found in entry i=")
                    }
                } else {
                    val resource = entry.getJSONObject("resource")

                    // The parser decides acceptance; a null result, such as a resource of the
                    // wrong type, is dropped silently.
                    var parsed = parser.parse(resource)
                    if (parsed != null) {
                        result.add(Pair(resource, parsed))
                    }
                }
            }

        }


        return result
    }


    /**
     * Returns nothing; any results are left to the handlers, and the same originalMap instance is
     * passed to every handler in the pass.
     */
    fun parseEntriesIntoCommonHealthCareObjects(linkEntries: LinkEntries, originalMap: MutableMap<String, JSONObject>) {
        var length = linkEntries.entries.length()


        for (i in 0 until length) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "method=parseEntriesIntoCommonHealthCareObjects() i=" + i)
                Log.d(TAG, TAG + "method=parseEntriesIntoCommonHealthCareObjects() i=" + i)
            }

            var entry = linkEntries.entries.getJSONObject(i)
            if (entry == null) {

            } else {

                // As in parseCodes, an entry without a resource is skipped and later entries are
                // still handled.
                if (!entry.has("resource")) {
                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=" + i)
                        Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=")
                    }

                    continue
                }
                val resource = entry.getJSONObject("resource")
                if (resource.has("resourceType")) {
                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " method=parseEntriesIntoCommonHealthCareObjects() resourceType found in resource i=" + i)
                        Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() resourceType found in resource i=" + i)
                    }
                    val resourceType = resource.getString("resourceType")
                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " method=parseEntriesIntoCommonHealthCareObjects() resourceType =" + resourceType)
                        Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() resourceType ==" + resourceType)
                    }

                    // Matching is case-insensitive and independent of the device locale. A
                    // "medicationrequest" entry is sent to the R4 handler even in this R2 pass.
                    when (resourceType.lowercase(Locale.ROOT)) {
                        "observation" -> {
                            FhirR2ObservationHandler(this.emrKey,api, resource, originalMap).handle()
                            continue
                        }
                        "medicationstatement" -> {
                            FhirR2MedicationStatementHandler(this.emrKey, api, resource, originalMap).handle()
                            continue
                        }
                        "allergyintolerance" -> {
                            FhirR2AllergyIntoleranceHandler(this.emrKey,api, resource, originalMap).handle()
                            continue
                        }
                        "condition" -> {
                            FhirR2ConditionHandler(this.emrKey,api, resource, originalMap).handle()
                            continue
                        }
                        "immunization" -> {
                            FhirR2ImmunizationHandler(this.emrKey,api, resource, originalMap).handle()
                            continue
                        }
                        "medicationorder" -> {
                            FhirR2MedicationOrderHandler(this.emrKey,api, resource, originalMap).handle()
                            continue
                        }
                        "medicationrequest" -> {
                            FhirR4MedicationRequestHandler(this.emrKey,api, resource, originalMap).handle()
                            continue
                        }

                        "procedure" -> {
                            FhirR2ProcedureHandler(this.emrKey, api, resource, originalMap).handle()
                            continue
                        }
                        else -> {
                            if (api.isVerbose) {
                                Log.d("verbose", TAG + " method=parseEntriesIntoCommonHealthCareObjects() resourceType not handled " + resourceType)
                                Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() resourceType not handled " + resourceType)
                            }
                        }

                    }

                } else {
                    // A resource lacking resourceType is logged on every run, not only in verbose
                    // mode, and then skipped.
                    Log.d(TAG, "item has not resource")
                }
            }

        }

    }
}
