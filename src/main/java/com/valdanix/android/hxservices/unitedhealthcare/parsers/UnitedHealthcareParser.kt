/*
 * Walks arrays of bundle entries, each of which wraps a JSON object under "resource", and routes
 * each resource to a handler or converter chosen by its content. parseMedications hands every
 * resource to MedicationHandler. parseEntriesIntoCommonHealthCareObjects and parseNonEobConditions
 * share one flow: derive a type, turn a prescription carrying an NDC identifier straight into a
 * medication code object, and dispatch the rest to per-type handlers. That direct path stores the
 * code object under the resource id in the internal "codes" object, appends it to the data
 * manager's "healthObjects" array, and records the raw resource in originalMap. getCodeAndSystem
 * and parseCodes are helpers: one picks a coding by system, the other collects the resources a
 * LighthouseTypeParser can parse.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseTypeParser
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.unitedhealthcare.handlers.ImmunizationHandler
import com.valdanix.android.hxservices.unitedhealthcare.handlers.MedicationDispenseHandler
import com.valdanix.android.hxservices.unitedhealthcare.handlers.MedicationHandler
import com.valdanix.android.hxservices.unitedhealthcare.handlers.MedicationRequestHandler
import com.valdanix.android.hxservices.unitedhealthcare.handlers.ObservationHandler
import com.valdanix.android.hxservices.unitedhealthcare.handlers.ProcedureHandler

import java.util.ArrayList
import java.util.Locale

import kotlin.Pair

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only the Api it was built with. Every method works on the entries passed in and shares the
 * caller's originalMap and npiList with the handlers it creates, so results from several calls
 * build up in the same collections.
 */
class UnitedHealthcareParser(val api: Api) {

    /**
     * Used both as a log tag and as a prefix inside the message text.
     */
    private val TAG = "UnitedHealthcareParser"
    private var resource: JSONObject? = null

    /**
     * Creates one MedicationHandler per entry that has a "resource", in array order, with no
     * filtering by resource type. A JSONException from any entry ends the loop and propagates to
     * the caller, so later entries are not handled.
     */
    @Throws(JSONException::class)
    fun parseMedications(
        auth: UnitedHealthcareAuth,
        entries: JSONArray,
        originalMap: MutableMap<String, JSONObject>,
        npiList: MutableList<NpiObj>
    ) {
        // The length is read once, so the loop covers exactly the entries present at the start.
        val len = entries.length()
        var i = 0
        while (i < len) {
            // In verbose mode each message is written twice, once under the tag "verbose" and once
            // under TAG.
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG method=parseMedications() i=$i")
                Log.d(TAG, "$TAG method=parseMedications() i=$i")
            }
            // org.json's getJSONObject throws JSONException when the element is not an object, and
            // that aborts the whole call rather than skipping the entry.
            val entry = entries.getJSONObject(i)
            if (entry != null) {
                if (!entry.has("resource")) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG method=parseMedications() no resource found in entry i=$i")
                        Log.d(TAG, " method=parseMedications() no resource found in entry i=")
                    }
                    // An entry without "resource" is skipped, and parsing continues with the
                    // next entry in the array.
                    i++
                    continue
                }
                // A "resource" value that is not an object also throws here.
                val resource = entry.getJSONObject("resource")
                // A fresh handler is built for each resource, so no handler state carries over
                // between entries.
                val handler: MedicationHandler =
                    MedicationHandler(api, resource, originalMap, npiList)
                handler.handle()
            }
            i++
        }
    }

    /**
     * Converts each resource in entries either into a medication code object or into the output of
     * a type-specific handler. Entries are processed in order, and a JSONException from any step
     * ends the call. auth is forwarded only to ImmunizationHandler, and npiList only to the
     * condition and immunization handlers.
     */
    @Throws(JSONException::class)
    fun parseEntriesIntoCommonHealthCareObjects(
        auth: UnitedHealthcareAuth,
        entries: JSONArray,
        originalMap: MutableMap<String, JSONObject>,
        npiList: MutableList<NpiObj>
    ) {
        val len = entries.length()
        var i = 0
        while (i < len) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG method=parseEntriesIntoCommonHealthCareObjects() i=$i")
                Log.d(TAG, "$TAG method=parseEntriesIntoCommonHealthCareObjects() i=$i")
            }
            val entry = entries.getJSONObject(i)
            if (entry != null) {
                if (!entry.has("resource")) {
                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=$i"
                        )
                        Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=")
                    }
                    // An entry without "resource" is skipped; the remaining entries are still
                    // processed.
                    i++
                    continue
                }
                // When "resourceType" is missing the type becomes the empty string, which matches
                // no branch of the dispatch below and is only logged.
                val resource = entry.getJSONObject("resource")
                var resourceType =
                    if (resource.has("resourceType")) resource.getString("resourceType") else ""
                if (resourceType.lowercase(Locale.getDefault()) == "Procedure") {
                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i"
                        )
                        Log.d(
                            TAG,
                            " method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i"
                        )
                    }
                    resourceType = "procedure"
                }
                // A "diagnosis" key overrides whatever type the resource declares. For example, a
                // resource with "resourceType":"ExplanationOfBenefit" and a "diagnosis" array ends
                // up as "condition" and goes to UnitedHealthcareConditionHandler.
                if (resource.has("diagnosis")) {
                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i"
                        )
                        Log.d(
                            TAG,
                            " method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i"
                        )
                    }
                    resourceType = "condition"
                }
                // The prescription check runs before dispatch and excludes it. A resource with
                // "prescription" never reaches a handler, even if it also has "diagnosis"; in that
                // case the derived "condition" only ends up as the stored resourceType.
                if (resource.has("prescription")) {
                    val prescription = resource.getJSONObject("prescription")
                    if (prescription.has("identifier")) {
                        val identifier = prescription.getJSONObject("identifier")
                        // Both system and value are required. When either is missing, the resource
                        // produces nothing and nothing is logged.
                        val system = if (identifier.has("system")) identifier.getString("system") else null
                        val value = if (identifier.has("value")) identifier.getString("value") else null
                        val display = if (prescription.has("display")) prescription.getString("display") else null
                        if (system != null && value != null) {
                            // Only NDC-coded prescriptions are converted; any other identifier
                            // system drops the resource without output.
                            if (system == "http://hl7.org/fhir/sid/ndc") {
                                // The resource must carry an id; a missing id throws JSONException
                                // and stops the loop.
                                val id: String = resource.getString(OutputModelConstants.id)
                                // Builds a FHIR-style CodeableConcept with a single coding. The
                                // prescription's display text is included only when present.
                                val coding: JSONArray = JSONArray()
                                val codeItem: JSONObject = JSONObject()
                                codeItem.put("system", "http://hl7.org/fhir/sid/ndc")
                                codeItem.put("code", value)
                                if (display != null) {
                                    codeItem.put("display", display)
                                }
                                coding.put(codeItem)
                                // The code object is stored by id in "codes" and also appended to
                                // "healthObjects" below, so both hold the same JSONObject
                                // instance.
                                val codes = api.getInternalDataManager().getJSONObject("codes")
                                val code: JSONObject = JSONObject()
                                code.put(OutputModelConstants.id, id)
                                val codeObj: JSONObject = JSONObject()
                                codeObj.put("coding", coding)
                                code.put("code", codeObj)
                                // The type is always "medication", while resourceType keeps the
                                // derived value. For example, an ExplanationOfBenefit with a
                                // prescription and no diagnosis is stored as type "medication"
                                // with resourceType "ExplanationOfBenefit".
                                code.put("type", "medication")
                                code.put("resourceType", resourceType)
                                // JSONObject.put replaces an earlier entry with the same id. The
                                // array append at the next steps does not, so a repeated id leaves
                                // one entry in "codes" but two in "healthObjects".
                                codes.put(id, code)
                                // Links the id back to the raw resource it came from, overwriting
                                // any earlier resource with the same id.
                                originalMap[id] = resource
                                api.getDataManager().getJSONArray("healthObjects")
                                    .put(code)
                            }
                        }
                    }
                } else {
                    // Lowercasing with Locale.ROOT makes the match case-insensitive in any device
                    // locale; for example, "MedicationRequest" becomes "medicationrequest". Each
                    // handler receives the same shared originalMap.
                    when (resourceType.lowercase(Locale.ROOT)) {
                        "procedure" ->
                            ProcedureHandler(
                                api,
                                resource,
                                originalMap
                            ).handle()

                        "condition" ->
                            // handle conditions
                            UnitedHealthcareConditionHandler(
                                api,
                                resource,
                                originalMap,
                                npiList
                            ).handle()

                        "observation" ->
                            // handle observations
                            ObservationHandler(
                                api,
                                resource,
                                originalMap
                            ).handle()

                        "medicationrequest" ->
                            // handle medication requests
                            MedicationRequestHandler(
                                api,
                                resource,
                                originalMap
                            ).handle()

                        "medicationdispense" ->
                            // handle dispense items (the fulfillment of a medication request)
                            MedicationDispenseHandler(
                                api,
                                resource,
                                originalMap
                            ).handle()

                        "immunization" ->
                            ImmunizationHandler(
                                auth,
                                api,
                                resource,
                                originalMap,
                                npiList
                            ).handle()

                        else -> {
                            // skip
                            if (api.isVerbose()) {
                                // Unhandled types, including the empty type, are dropped; they
                                // leave a trace only in verbose logs.
                                Log.d(
                                    "verbose",
                                    "$TAG method=parseEntriesIntoCommonHealthCareObjects() resourceType not handled $resourceType"
                                )
                                Log.d(
                                    TAG,
                                    " method=parseEntriesIntoCommonHealthCareObjects() resourceType not handled $resourceType"
                                )
                            }
                        }
                    }
                }
            }
            // The counter advances once per entry, whether the entry was converted, dispatched or
            // skipped.
            i++
        }
    }

    /**
     * Follows the same steps as parseEntriesIntoCommonHealthCareObjects: the diagnosis override,
     * NDC prescription conversion into "codes" and "healthObjects", and dispatch of every type to
     * the same handlers. Only the log text differs, so a change to one method's behavior has to be
     * mirrored here to keep them equal.
     */
    @Throws(JSONException::class)
    fun parseNonEobConditions(
        auth: UnitedHealthcareAuth,
        entries: JSONArray,
        originalMap: MutableMap<String, JSONObject>,
        npiList: MutableList<NpiObj>
    ) {
        val len = entries.length()
        var i = 0
        while (i < len) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG method=parseNonEobConditions i=$i")
                Log.d(TAG, "$TAG method=parseNonEobConditions i=$i")
            }
            val entry = entries.getJSONObject(i)
            if (entry != null) {
                if (!entry.has("resource")) {
                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            "$TAG method=parseNonEobConditions no resource found in entry i=$i"
                        )
                        Log.d(TAG, " method=parseNonEobConditions no resource found in entry i=")
                    }
                    // An entry without "resource" is skipped; the remaining entries are still
                    // processed.
                    i++
                    continue
                }
                val resource = entry.getJSONObject("resource")
                // A missing "resourceType" gives the empty string, which ends in the else branch
                // of the dispatch.
                var resourceType = if (resource.has("resourceType")) resource.getString("resourceType") else ""
                if (resourceType.lowercase(Locale.getDefault()) == "Procedure") {
                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            "$TAG method=parseNonEobConditions no resourceType found in resource i=$i"
                        )
                        Log.d(TAG, " method=parseNonEobConditions no resourceType found in resource i=$i")
                    }
                    resourceType = "procedure"
                }
                // As in the other method, "diagnosis" forces the type to "condition", whatever the
                // declared type.
                if (resource.has("diagnosis")) {
                    if (api.isVerbose()) {
                        Log.d(
                            "verbose",
                            "$TAG method=parseNonEobConditions no resourceType found in resource i=$i"
                        )
                        Log.d(TAG, " method=parseNonEobConditions no resourceType found in resource i=$i")
                    }
                    resourceType = "condition"
                }
                // Prescriptions take the direct conversion path and bypass every handler below.
                if (resource.has("prescription")) {
                    val prescription = resource.getJSONObject("prescription")
                    if (prescription.has("identifier")) {
                        val identifier = prescription.getJSONObject("identifier")
                        val system = if (identifier.has("system")) identifier.getString("system") else null
                        val value = if (identifier.has("value")) identifier.getString("value") else null
                        val display = if (prescription.has("display")) prescription.getString("display") else null
                        if (system != null && value != null) {
                            if (system == "http://hl7.org/fhir/sid/ndc") {
                                // Throws JSONException if the resource has no id, ending the loop
                                // early.
                                val id: String = resource.getString(OutputModelConstants.id)
                                val coding: JSONArray = JSONArray()
                                val codeItem: JSONObject = JSONObject()
                                codeItem.put("system", "http://hl7.org/fhir/sid/ndc")
                                codeItem.put("code", value)
                                if (display != null) {
                                    codeItem.put("display", display)
                                }
                                coding.put(codeItem)
                                val codes = api.getInternalDataManager().getJSONObject("codes")
                                val code: JSONObject = JSONObject()
                                code.put(OutputModelConstants.id, id)
                                val codeObj: JSONObject = JSONObject()
                                codeObj.put("coding", coding)
                                code.put("code", codeObj)
                                code.put("type", "medication")
                                code.put("resourceType", resourceType)
                                // Replaces any code already stored under this id, while the array
                                // append below keeps duplicates.
                                codes.put(id, code)
                                originalMap[id] = resource
                                api.getDataManager().getJSONArray("healthObjects")
                                    .put(code)
                            }
                        }
                    }
                } else {
                    // Case-insensitive dispatch; an unmatched type produces no output.
                    when (resourceType.lowercase(Locale.ROOT)) {
                        "procedure" ->
                            ProcedureHandler(
                                api,
                                resource,
                                originalMap
                            ).handle()

                        "condition" ->
                            // handle conditions
                            UnitedHealthcareConditionHandler(
                                api,
                                resource,
                                originalMap,
                                npiList
                            ).handle()

                        "observation" ->
                            // handle observations
                            ObservationHandler(
                                api,
                                resource,
                                originalMap
                            ).handle()

                        "medicationrequest" ->
                            // handle medication requests
                            MedicationRequestHandler(
                                api,
                                resource,
                                originalMap
                            ).handle()

                        "medicationdispense" ->
                            // handle dispense items (the fulfillment of a medication request)
                            MedicationDispenseHandler(
                                api,
                                resource,
                                originalMap
                            ).handle()

                        "immunization" ->
                            ImmunizationHandler(
                                auth,
                                api,
                                resource,
                                originalMap,
                                npiList
                            ).handle()

                        else -> {
                            // skip
                            if (api.isVerbose()) {
                                Log.d(
                                    "verbose",
                                    "$TAG method=parseNonEobConditions resourceType not handled $resourceType"
                                )
                                Log.d(
                                    TAG,
                                    " method=parseNonEobConditions resourceType not handled $resourceType"
                                )
                            }
                        }
                    }
                }
            }
            i++
        }
    }

    /**
     * Returns the first coding under item[key] whose "system" equals systemKey, as (code, system).
     * For example, with item
     * {"code":{"coding":[{"code":"123","system":"A"},{"code":"456","system":"B"}]}}, key "code"
     * and systemKey "B", the result is ("456","B"). It returns null when key or "coding" is absent
     * or no coding matches. A key whose value is not an object throws JSONException.
     */
    @Throws(JSONException::class)
    fun getCodeAndSystem(item: JSONObject, key: String, systemKey: String): Pair<String, String>? {
        if (item.has(key)) {
            val codeable = item.getJSONObject(key)
            if (codeable.has("coding")) {
                val coding = codeable.getJSONArray("coding")
                val len = coding.length()
                var i = 0
                // Scans in array order and returns at the first match, so later codings with the
                // same system are ignored.
                while (i < len) {
                    val code = coding.getJSONObject(i)
                    if (code.has("code")) {
                        val codeString = code.getString("code")
                        // The system is read only when a code is present, so a coding that has a
                        // system but no code is passed over.
                        if (code.has("system")) {
                            val system = code.getString("system")
                            if (system == systemKey) {
                                return Pair(codeString, system)
                            }
                        }
                    }
                    i++
                }
            }
        }
        return null
    }

    /**
     * Runs parser.parse on each entry's resource and returns (raw resource, parsed result) pairs
     * in entry order. An empty list comes back when there are no entries or every parse returns
     * null. Nothing is written to the Api's data managers here.
     */
    @Throws(JSONException::class)
    fun parseCodes(
        linkEntries: LinkEntries,
        parser: LighthouseTypeParser
    ): MutableList<Pair<JSONObject, JSONObject>> {
        val ret: MutableList<Pair<JSONObject, JSONObject>> = ArrayList()
        val len = linkEntries.entries.length()
        var i = 0
        while (i < len) {
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG}method=parseCodes() i=$i")
                Log.d(TAG, "${TAG}method=parseCodes() i=$i")
            }
            val entry = linkEntries.entries.getJSONObject(i)
            if (entry != null) {
                // As in the other parse methods, an entry without "resource" is skipped and the
                // loop continues.
                if (!entry.has("resource")) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG method=parseCodes() no resource found in entry i=$i")
                        Log.d(TAG, " method=parseCodes() no resource found in entry i=")
                    }
                } else {
                    val resource = entry.getJSONObject("resource")
                    // A null result drops the resource without logging.
                    val parsed = parser.parse(resource)
                    if (parsed != null) {
                        // Keeping the raw resource next to the parsed object lets the caller tell
                        // which input produced each result.
                        ret.add(Pair(resource, parsed))
                    }
                }
            }
            i++
        }
        return ret
    }
}
