/*
 * Builds a single condition object from one resource and finds the first such condition in a list
 * of link entries. parseCodes walks the entries in order and hands each entry's resource to a
 * fresh parser's parse. It stops at the first non-null result, or as soon as an entry has no
 * resource. parse returns null only when the resource has no diagnosis array. Otherwise every
 * diagnosis writes into one shared output object, so later diagnoses replace values set by earlier
 * ones.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONArray
import org.json.JSONObject

class UnitedHealthcareConditionParser(var api: com.valdanix.android.hxservices.Api) {
    private var TAG: String = "UnitedHealthcareConditionParser"

    /**
     * Copies the key as a string only when the resource has it; otherwise jsonObject is left
     * unchanged.
     */
    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) jsonObject.put(key, resource.getString(key))
    }

    /**
     * Returns the condition even when no diagnosis yields a code, in which case it holds only id,
     * resourceType and sourceId.
     */
    fun parse(resource: JSONObject, npiList: List<NpiObj>): JSONObject? {
        val utils = UnitedUtils()
        if (api.isVerbose) {
            Log.d("verbose", "UnitedHealthcareConditionParser")
            Log.d(TAG, "UnitedHealthcareConditionParser")
        }
        val jObj = JSONObject()
        jObj.putValue("id", resource)
        jObj.put("resourceType", OutputModelConstants.condition)

        val datePeriod = DatePeriod()
        if (resource.has("created")) {
            val created = resource.getString("created")
            datePeriod.apply {
                start = created.trimDateStr()
                end = created.trimDateStr()
            }
        }

        val codesArray = JSONObject()
        if (!resource.has("diagnosis")) return null
        val array =  resource.getJSONArray("diagnosis")

        // All diagnosis entries write into the same jObj, and put replaces earlier values. With
        // codes at indexes 0 and 1, the returned code and providers come from index 1. An empty
        // diagnosis array returns jObj with only id and resourceType.
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            if (o.has("diagnosisCodeableConcept")) {
                val concept = o.getJSONObject("diagnosisCodeableConcept")
                if (concept.has("coding")) {
                    val codings = concept.getJSONArray("coding")
                    // Only the first coding counts, and an empty coding array makes getJSONObject
                    // throw.
                    val rElem = codings.getJSONObject(0)
                    if (rElem.has("code")) {
                        jObj.putObjectRenameTo("diagnosisCodeableConcept", "code", o)

                        val codeObj = JSONObject()
                        codeObj.put("code", rElem.get("code"))
                        if (rElem.has("display")) {
                            codeObj.put("display", rElem.get("display"))
                        }
                        if (rElem.has("system")) {
                            codeObj.put("system", rElem.getString("system"))
                        }

                        // Providers are set only when the list is non-empty. A diagnosis with no
                        // NPIs therefore keeps providers from an earlier diagnosis.
                        val npis = utils.getNpis(npiList, resource)
                        // The NPIs found for the resource are stored as the condition's
                        // "providers".
                        if (npis != null && npis.length() > 0) jObj.put("providers", npis)

                        val outArray = JSONArray()
                        outArray.put(codeObj)
                        val code = JSONObject()
                        code.put("coding", outArray)
                        jObj.put("code", code)
                    }

                }
            }
            // sourceId is written on every pass, including entries without a code, as the current
            // care service id or "Unknown".
            val cS = api.currentCareService
            if (cS != null) {
                if (jObj.put("sourceId", cS.id) == null) jObj.put("sourceId", "Unknown")
            } else {
                jObj.put("sourceId", "Unknown")
            }


            if (api.isVerbose) {
                Log.d("verbose", "jObj=$jObj")
                Log.d(TAG, "UnitedHealthcareConditionParser")
            }
        }
        if (api.isVerbose) {
            Log.d("verbose", "codesArray=$codesArray")
            Log.d(TAG, "codesArray=$codesArray")
        }
        return jObj
    }

    /**
     * Returns the first entry's resource paired with its condition. Example: entries [no
     * diagnosis, with diagnosis] give the second entry's pair, while [no resource key, valid] give
     * null, because scanning stops at the first entry lacking a resource. Returns null when no
     * entry parses.
     */
    fun parseCodes(linkEntries: LinkEntries, npiList: List<NpiObj>): Pair<JSONObject, JSONObject>? {
        var next = 0
        val array =  linkEntries.entries
        while(next < array.length()) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG" + "method=parseCodes() i=$next")
                Log.d(TAG, "$TAG" + "method=parseCodes() i=$next")
            }
            val i = next
            next++
            val resEntry = array.getJSONObject(i) ?: continue
            if (!resEntry.has("resource")) {
                if (api.isVerbose) {
                    Log.d("verbose", "$TAG method=parseCodes() no resource found in entry i=$i")
                    Log.d(TAG, " method=parseCodes() no resource found in entry i=")
                }
                return null
            }
            val resData =  resEntry.getJSONObject("resource")

            // Each entry gets a new parser sharing the same api, so no parse state carries between
            // entries.
            val conditionParser = UnitedHealthcareConditionParser(api)
            val jObj = conditionParser.parse(resData, npiList)
            if (jObj != null) return Pair(resData, jObj)
        }
        return null
    }
}
