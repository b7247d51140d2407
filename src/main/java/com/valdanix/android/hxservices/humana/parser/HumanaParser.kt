/*
 * Walks the JSON array in linkEntries.entries and turns the resources in it into output objects in
 * three ways. parseEobIntoCommonHealthCareObjects writes NDC-coded prescriptions into the shared
 * codesDataManager under api.humanaApi: into its "codes" object, keyed by resource id, and onto
 * its "healthObjects" array. It also records each source resource under the same id in the
 * caller's originalMap. parseEntriesIntoCommonHealthCareObjects walks the same entries but only
 * logs their types. parseCodes hands each resource to a caller-supplied FhirR2TypeParser and
 * returns source and result pairs. All three methods skip entries without a resource in the same
 * way, and they log only when api.isVerbose is set.
 */
package com.valdanix.android.hxservices.humana.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2TypeParser
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

/**
 * Every method reads api.isVerbose for logging, and the claim pass also reaches
 * api.humanaApi.codesDataManager, so api must be fully set up before any call.
 */
class HumanaParser(
    val api:Api
){
    private val TAG: String = "HumanaParser"
    private var resource: JSONObject? = null


    /**
     * Only a resource that has prescription.identifier with both system and value can produce
     * output; every other entry passes through untouched. Before the call, codesDataManager must
     * already hold a "codes" object and a "healthObjects" array, because org.json getJSONObject
     * and getJSONArray throw when the key is missing.
     */
    fun parseEobIntoCommonHealthCareObjects(
        emrKey: Int,
        linkEntries: LinkEntries,
        originalMap: MutableMap<String, JSONObject>
    ) {

        var count = linkEntries.entries.length()
        for (i in 0 until count) {
            if (api.isVerbose) {
                Log.d("verbose", "${TAG}method=parseEntriesIntoCommonHealthCareObjects() i=$i")
                Log.d(TAG, "${TAG}method=parseEntriesIntoCommonHealthCareObjects() i=$i")
            }

            val entry = linkEntries.entries.getJSONObject(i)
            if (entry == null) continue
            if (!entry.has("resource")) {

                if (api.isVerbose) {
                    Log.d(
                        "verbose",
                        "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=$i"
                    )
                    Log.d(
                        TAG,
                        " method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i="
                    )
                }

                // A missing "resource", like a missing "resourceType", only skips this entry.
                continue
            }

            val resource = entry.getJSONObject("resource")

            if (!resource.has("resourceType")) continue
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i"
                )
                Log.d(
                    TAG,
                    " method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i"
                )
            }

            val resourceType = resource.getString("resourceType")
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG method=parseEntriesIntoCommonHealthCareObjects() resourceType =$resourceType"
                )
                Log.d(
                    TAG,
                    " method=parseEntriesIntoCommonHealthCareObjects() resourceType ==$resourceType"
                )
            }


            // prescription and its identifier are read as single JSON objects, so any other shape
            // makes getJSONObject throw, and that ends the whole loop.
            if(resource.has("prescription")){
                val prescription = resource.getJSONObject("prescription")
                if(prescription.has("identifier")){
                    val identifier = prescription.getJSONObject("identifier")
                    var scheme:String? = null
                    if(identifier.has("system"))
                        scheme = identifier.getString("system")
                    var code:String? = null
                    if( identifier.has("value"))
                        code = identifier.getString("value")
                    var text:String? = null
                    // display is read from prescription, not from identifier, and it is optional
                    // in the output coding.
                    if(prescription.has("display"))
                        text = prescription.getString("display")


                    // only NDC-coded prescriptions become medication objects
                    if(scheme != null && code != null){
                        // The system must match this string exactly, so any other spelling, such
                        // as one with a trailing slash, drops the entry.
                        val isNdc = scheme == "http://hl7.org/fhir/sid/ndc"
                        if(isNdc){
                            // The resource's own id becomes the output id, its key in codes and
                            // its key in originalMap; a resource without that key makes getString
                            // throw.
                            val uuid = resource.getString(OutputModelConstants.id)
                            val codeObjArray = JSONArray()
                            val codeObj = JSONObject()
                            codeObj.put("system",scheme)
                            codeObj.put("code",code)
                            if(text != null) codeObj.put("display",text)
                            codeObjArray.put(codeObj)
                            // codes is keyed by id, so a later resource with the same id replaces
                            // the earlier one there, while healthObjects is an array and keeps
                            // both.
                            val codes = api.humanaApi.codesDataManager.getJSONObject("codes")
                            val medicationRequest = JSONObject()
                            medicationRequest.put(OutputModelConstants.id,uuid)
                            val codeWrapperObj = JSONObject()
                            codeWrapperObj.put("coding",codeObjArray)
                            medicationRequest.put("code",codeWrapperObj)
                            // Example: value "12345" with display "Tab" on an ExplanationOfBenefit
                            // gives
                            // {"id":U,"code":{"coding":[{"system":ndc,"code":"12345","display":"Tab"}]},"type":"medication","resourceType":"ExplanationOfBenefit"};
                            // resourceType is copied from the source, not set to a medication
                            // type.
                            medicationRequest.put("type","medication")
                            medicationRequest.put("resourceType",resourceType)
                            codes.put(uuid,medicationRequest)
                            // originalMap maps the output id to the unchanged source resource and
                            // overwrites any earlier entry with that id.
                            originalMap[uuid] = resource
                            val healthObjects = api.humanaApi.codesDataManager.getJSONArray("healthObjects")
                            healthObjects.put(medicationRequest)
                        }
                    }
                }
            }
        }


    }


    /**
     * Uses the same skip rules as the claim pass, but the when below has only an else branch, so
     * every type ends there. Nothing is added to originalMap or codesDataManager.
     */
    fun parseEntriesIntoCommonHealthCareObjects(
        linkEntries: LinkEntries,
        originalMap: MutableMap<String, JSONObject>
    ) {

        var count = linkEntries.entries.length()
        for (i in 0 until count) {
            if (api.isVerbose) {
                Log.d("verbose", "${TAG}method=parseEntriesIntoCommonHealthCareObjects() i=$i")
                Log.d(TAG, "${TAG}method=parseEntriesIntoCommonHealthCareObjects() i=$i")
            }
            val entry = linkEntries.entries.getJSONObject(i)
            if (entry == null) continue
            if (!entry.has("resource")) {

                if (api.isVerbose) {
                    Log.d(
                        "verbose",
                        "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=$i"
                    )
                    Log.d(
                        TAG,
                        " method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i="
                    )
                }

                // As in the claim pass, an entry without "resource" is skipped.
                continue
            }

            val resource = entry.getJSONObject("resource")

            if (!resource.has("resourceType")) continue
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i"
                )
                Log.d(
                    TAG,
                    " method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i"
                )
            }

            val resourceType = resource.getString("resourceType")
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG method=parseEntriesIntoCommonHealthCareObjects() resourceType =$resourceType"
                )
                Log.d(
                    TAG,
                    " method=parseEntriesIntoCommonHealthCareObjects() resourceType ==$resourceType"
                )
            }
            // Lowercasing uses the device's default locale, which matters once named type branches
            // are added above else.
            when (resourceType.lowercase(Locale.getDefault())) {
                else -> if (api.isVerbose) {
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


    /**
     * Keeps only the non-null results of parser, paired with their source resource, in entry
     * order. Example: three entries, where one lacks a resource and the parser returns null for
     * another, give a one-element list. No resourceType check happens here, so the parser alone
     * decides which types are accepted.
     */
    fun parseCodes(linkEntries: LinkEntries, parser: FhirR2TypeParser):List<Pair<JSONObject, JSONObject>>{
        val result = mutableListOf<Pair<JSONObject, JSONObject>>()

        var count = linkEntries.entries.length()
        for (i in 0 until count) {
            if (api.isVerbose) {
                Log.d("verbose", "${TAG}method=parseCodes() i=$i")
                Log.d(TAG, "${TAG}method=parseCodes() i=$i")
            }
            val entry = linkEntries.entries.getJSONObject(i)
            if (entry == null) continue
            if (!entry.has("resource")) {

                if (api.isVerbose) {
                    Log.d(
                        "verbose",
                        "$TAG method=parseCodes() no resource found in entry i=$i"
                    )
                    Log.d(
                        TAG,
                        " method=parseCodes() no resource found in entry i="
                    )
                }

                continue
            }
            val resource = entry.getJSONObject("resource")
            val parsed = parser.parse(resource)
            if(parsed != null){
                result.add(Pair(first = resource, second = parsed))
            }
        }

        return result
    }
}
