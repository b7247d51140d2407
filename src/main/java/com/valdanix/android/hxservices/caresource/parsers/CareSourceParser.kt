/*
 * Maps the entries of a LinkEntries bundle into the app's health-object stores.
 * parseEntriesIntoCommonHealthCareObjects walks each entry's resource in two steps. It first pulls
 * NDC-coded items out as medication objects, written straight into the internal "codes" map and
 * the "healthObjects" array. It then hands the whole resource to a handler chosen by its resource
 * type, and originalMap receives source resources keyed by id. parseCodes runs a caller-supplied
 * LighthouseTypeParser over the same entries and returns the resource/result pairs, and
 * getCodeAndSystem finds the first code of a coding list that belongs to a given system.
 */
package com.valdanix.android.hxservices.caresource.parsers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.caresource.handler.CareSourceImmunizationHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseAllergyIntoleranceHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseMedicationOrderHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseMedicationStatementHandler
import com.valdanix.android.hxservices.lighthouse.handlers.LighthouseProcedureHandler
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseTypeParser
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import java.util.ArrayList
import java.util.Locale

import kotlin.Pair

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CareSourceParser(val api: Api) {
    private val TAG = CareSourceParser::class.java.simpleName
    private var resource: JSONObject? = null

    /**
     * Entries without a resource are skipped. Type matching is case-insensitive, so "Immunization"
     * reaches the immunization handler, while an unmatched type is only logged when verbose and
     * nothing is stored for it. The auth object is passed on only to the immunization handler.
     */
    @Throws(HxException::class, JSONException::class)
    fun parseEntriesIntoCommonHealthCareObjects(auth: CareSourceAuth, linkEntries: LinkEntries, originalMap: MutableMap<String, JSONObject>) {
        for (i in 0 until linkEntries.entries.length()) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "method=parseEntriesIntoCommonHealthCareObjects() i=" + i)
                Log.d(TAG, TAG + "method=parseEntriesIntoCommonHealthCareObjects() i=" + i)
            }
            val entry = linkEntries.entries.getJSONObject(i)
            if (entry != null) {
                val resource: JSONObject
                if (!entry.has("resource")) {
                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=" + i)
                        Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() no resource found in entry i=")
                    }
                    continue
                } else {
                    resource = entry.getJSONObject("resource")
                    // A missing resourceType defaults to "condition". Any resource that has a
                    // diagnosis is also forced to "condition" whatever type it declares, so a
                    // resource typed "ExplanationOfBenefit" with a diagnosis goes to
                    // CareSourceConditionHandler.
                    var resourceType =
                        if (resource.has("resourceType")) {
                            resource.getString("resourceType")
                        } else {
                            "condition"
                        }
                    if (resource.has("diagnosis")) {
                        if (api.isVerbose) {
                            Log.d("verbose", TAG + " method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=" + i)
                            Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() no resourceType found in resource i=$i")
                        }
                        resourceType = "condition"
                    }
                    // Items coded with NDC are registered as medication health objects
                    if (resource.has(CommonConstants.item)) {
                        // The NDC scan runs before and apart from the type dispatch, so one
                        // resource can yield medication objects here and still be passed to its
                        // type handler below.
                        val items = resource.getJSONArray(CommonConstants.item)
                        for (i2 in 0 until items.length()) {
                            val item = items.getJSONObject(i2)
                            if (item.has("productOrService")) {
                                val productOrService = item.getJSONObject("productOrService")
                                if (productOrService.has("coding")) {
                                    val coding = productOrService.getJSONArray("coding")
                                    for (c in 0 until coding.length()) {
                                        val obj = coding.getJSONObject(c)
                                        val system = if (obj.has("system")) obj.getString("system") else null
                                        val code = if (obj.has("code")) obj.getString("code") else null
                                        val display = if (obj.has("display")) obj.getString("display") else null
                                        // Only codings whose system is exactly the NDC URL are
                                        // used, and other systems in the same item are ignored.
                                        // Every matching coding produces its own object.
                                        if (system != null && system == "http://hl7.org/fhir/sid/ndc") {
                                            // getString throws JSONException when the resource has
                                            // no id, which aborts the whole loop instead of
                                            // skipping just this entry.
                                            val id = resource.getString(OutputModelConstants.id)
                                            val codes = JSONArray()
                                            val ndcCoding = JSONObject()
                                            ndcCoding.put("system", "http://hl7.org/fhir/sid/ndc")
                                            // If the coding had no code, putting a null value
                                            // leaves "code" out of ndcCoding.
                                            ndcCoding.put("code", code)
                                            if (display != null) {
                                                ndcCoding.put("display", display)
                                            }
                                            codes.put(ndcCoding)
                                            val codesMap = api.internalDataManager.getJSONObject("codes")
                                            val parsed = JSONObject()
                                            parsed.put(OutputModelConstants.id, id)
                                            val codeObj = JSONObject()
                                            codeObj.put("coding", codes)
                                            parsed.put("code", codeObj)
                                            // item_index records which item position the code came
                                            // from, since all objects built from one resource
                                            // share the same id.
                                            parsed.put("item_index", i2)
                                            parsed.put("type", "medication")
                                            parsed.put("resourceType", resourceType)
                                            // codesMap is keyed by resource id, so a second NDC
                                            // coding in the same resource replaces the first one
                                            // here, while healthObjects keeps both. With NDC codes
                                            // in items 0 and 1, "codes" holds only the object with
                                            // item_index 1.
                                            codesMap.put(id, parsed)
                                            originalMap.put(id, resource)
                                            val healthObjects = api.dataManager.getJSONArray("healthObjects")
                                            healthObjects.put(parsed)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Locale.ROOT keeps the lowercasing independent of the device language.
                    when (resourceType.lowercase(Locale.ROOT)) {
                        "allergyintolerance" -> LighthouseAllergyIntoleranceHandler(api, resource, originalMap).handle()
                        "medicationstatement" -> LighthouseMedicationStatementHandler(api, resource, originalMap).handle()
                        "medicationorder" -> LighthouseMedicationOrderHandler(api, resource, originalMap).handle()
                        "condition" -> CareSourceConditionHandler(api, resource, originalMap).handle()
                        "procedure" -> LighthouseProcedureHandler(api, resource, originalMap).handle()
                        "immunization" -> CareSourceImmunizationHandler(api, auth, resource, originalMap).handle()
                        else -> if (api.isVerbose) {
                            Log.d("verbose", TAG + " method=parseEntriesIntoCommonHealthCareObjects() resourceType not handled " + resourceType)
                            Log.d(TAG, " method=parseEntriesIntoCommonHealthCareObjects() resourceType not handled " + resourceType)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first coding under item[key] that has both a code and a system equal to
     * systemKey, as (code, system), and passes over codings that lack either. For example, coding
     * [{code "A"}, {code "B", system S}] with systemKey S yields ("B", S). Returns null when the
     * key, the coding list or a match is absent.
     */
    @Throws(JSONException::class)
    fun getCodeAndSystem(item: JSONObject, key: String, systemKey: String): Pair<String, String>? {
        if (item.has(key)) {
            val o = item.getJSONObject(key)
            if (o.has("coding")) {
                val coding = o.getJSONArray("coding")
                for (c in 0 until coding.length()) {
                    val o2 = coding.getJSONObject(c)
                    if (o2.has("code")) {
                        val code = o2.getString("code")
                        if (o2.has("system")) {
                            val s = o2.getString("system")
                            if (s == systemKey) {
                                return Pair(code, s)
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Unlike the method above, this method itself only collects results and writes nothing to the
     * data managers. Each entry's resource is run through parser and null results are dropped. The
     * returned list keeps entry order, with each resource paired to its parsed form.
     */
    @Throws(JSONException::class)
    fun parseCodes(linkEntries: LinkEntries, parser: LighthouseTypeParser): List<Pair<JSONObject, JSONObject>> {
        val pairs = ArrayList<Pair<JSONObject, JSONObject>>()
        for (i in 0 until linkEntries.entries.length()) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "method=parseCodes() i=" + i)
                Log.d(TAG, TAG + "method=parseCodes() i=" + i)
            }
            val entry = linkEntries.entries.getJSONObject(i)
            if (entry != null) {
                val resource: JSONObject
                if (!entry.has("resource")) {
                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " method=parseCodes() no resource found in entry i=" + i)
                        Log.d(TAG, " method=parseCodes() no resource found in entry i=")
                    }
                } else {
                    resource = entry.getJSONObject("resource")
                    val parsed = parser.parse(resource)
                    if (parsed != null) {
                        pairs.add(Pair(resource, parsed))
                    }
                }
            }
        }
        return pairs
    }
}
