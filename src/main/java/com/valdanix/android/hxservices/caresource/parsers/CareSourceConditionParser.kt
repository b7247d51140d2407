/*
 * Converts a raw resource into a condition record, and can pick a resource out of a set of link
 * entries. parse() returns a new object holding id, status, a fixed condition resourceType and
 * sourceId. When a diagnosis carries a coded first coding, it also holds a code object rebuilt
 * from that coding. parseCodes() walks linkEntries.entries and returns a raw resource paired with
 * its parsed form, or null.
 */
package com.valdanix.android.hxservices.caresource.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseTypeParser
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONArray
import org.json.JSONObject

class CareSourceConditionParser(var api: Api) : LighthouseTypeParser {

    private var TAG = "CareSourceConditionParser"

    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            jsonObject.put(key, resource.getString(key))
        }
    }

    override fun parse(resource: JSONObject): JSONObject {
        LighthouseUtils(api)

        if (api.isVerbose) Log.d("verbose", "LighthouseConditionParser")
        if (api.isVerbose) Log.d(TAG, "LighthouseConditionParser")

        val jObj = JSONObject()
        jObj.putValue("id", resource)
        jObj.putValue("status", resource)
        jObj.put("resourceType", OutputModelConstants.condition)
        val datePeriod = DatePeriod()

        // A created date yields a period whose start and end are the same trimmed value.
        if (resource.has("created")) {
            val date = resource.getString("created")
            datePeriod.start = date.trimDateStr()
            datePeriod.end = date.trimDateStr()
        }
        val codesArray = JSONObject()
        if (resource.has("diagnosis")) {
            val diagnosis = resource.getJSONArray("diagnosis")
            val diagnosisLen = diagnosis.length()
            // Each qualifying diagnosis overwrites code, so the last one wins: with two coded
            // diagnoses, code holds the coding of the second.
            for (j in 0 until diagnosisLen) {
                val diag = diagnosis.getJSONObject(j)
                if (diag.has("diagnosisCodeableConcept")) {
                    val diagnosisCodeableConcept = diag.getJSONObject("diagnosisCodeableConcept")
                    if (diagnosisCodeableConcept.has("coding")) {
                        // Only the first coding is read; an empty coding array makes
                        // getJSONObject(0) throw.
                        val coding = diagnosisCodeableConcept.getJSONArray("coding").getJSONObject(0)
                        if (coding.has("code")) {
                            // The put just below replaces whatever this helper writes under code,
                            // so the final code holds only code, display and system.
                            jObj.putObjectRenameTo("diagnosisCodeableConcept", "code", diag)
                            val jsonObject = JSONObject()
                            jsonObject.put("code", coding.get("code"))
                            // display is optional here; opt returns null when the key is missing,
                            // and put then leaves it out.
                            jsonObject.put("display", coding.opt("display"))
                            // Only this one OID system is rewritten, to the ICD-10-CM URL; any
                            // other system is left out of the rebuilt coding rather than copied.
                            if (coding.has("system") && coding.getString("system") == "urn:oid:2.16.840.1.113883.6.90") {
                                jsonObject.put("system","http://hl7.org/fhir/sid/icd-10-cm")
                            }
                            val container = JSONArray()
                            container.put(jsonObject)
                            jObj.put(
                                "code", JSONObject().put("coding", container)
                            )
                        }
                    }
                }
            }
        }

        val careService: CareService? = api.getCurrentCareService()
        careService?.let {
            jObj.put("sourceId", it.id)
        } ?: jObj.put("sourceId", "Unknown")

        if (api.isVerbose) Log.d("verbose", "jObj=$jObj")
        if (api.isVerbose) Log.d(TAG, "LighthouseConditionParser")

        if (api.isVerbose) Log.d("verbose", "codesArray=$codesArray")
        if (api.isVerbose) Log.d(TAG, "codesArray=$codesArray")

        return jObj
    }

    fun parseCodes(linkEntries: LinkEntries): Pair<JSONObject, JSONObject>? {
        // Although the loop runs in order, the first entry decides the result: if it lacks
        // resource the method returns null, and otherwise it returns at once. For example,
        // [{resource:A},{resource:B}] gives Pair(A, parse(A)), [{}, {resource:B}] gives null, and
        // an empty entries array gives null.
        for (i in 0 until linkEntries.entries.length()) {
            if (api.isVerbose) Log.d("verbose", "${TAG}method=parseCodes() i=$i")
            if (api.isVerbose) Log.d(TAG, "${TAG}method=parseCodes() i=$i")
            val entry: JSONObject? = linkEntries.entries.getJSONObject(i)
            entry?.let {
                if (!it.has("resource")) {
                    if (api.isVerbose) Log.d("verbose", "${TAG} method=parseCodes() no resource found in entry i=$i")
                    if (api.isVerbose) Log.d(TAG, " method=parseCodes() no resource found in entry i=")
                    return null
                }

                val jObj: JSONObject? = it.getJSONObject("resource")
                val conditionParser = CareSourceConditionParser(api)
                jObj?.let {
                    val parsedResult = conditionParser.parse(it)
                    // The pair holds the raw resource first and the parsed condition second.
                    return Pair<JSONObject, JSONObject>(it, parsedResult)
                }
            }
        }
        return null
    }
}
