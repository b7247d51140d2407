/*
 * Converts coding JSON into Coding models. getCoding handles one object and getCodings filters a
 * coding array. getAllCodes walks a resource's diagnosis, procedure and item entries, passes each
 * coding array it finds to getCodings through api.codingUtils, and concatenates the results.
 */
package com.valdanix.android.hxservices.medicare

import com.valdanix.android.hxservices.MedicareApi
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONArray
import org.json.JSONObject

class CodingUtils(
    var api: MedicareApi
) {
    /**
     * Takes code as the code and falls back to value when code is missing. If system is missing,
     * or both code and value are missing, the result is null. The returned Coding holds only
     * system and code, so display does not reach the caller.
     */
    fun getCoding(jsonObject: JSONObject): Coding? {
        val system = if (jsonObject.has("system")) jsonObject.getString("system") else null
        val value = if (jsonObject.has("value")) jsonObject.getString("value") else null
        var code = if (jsonObject.has("code")) jsonObject.getString("code") else value
        val display = if (jsonObject.has("display")) jsonObject.getString("display") else null
        var coding: Coding? = null
        if (system != null && code != null) {
            coding = Coding(system, code)
            val obj = JSONObject()
            obj.put("system", system)
            obj.put("code", code)
            if (display != null) obj.put("display", display)
        }
        return coding
    }

    /**
     * Keeps each array entry that has a system plus a code or value, and includes display when
     * present. Returns null rather than an empty list when nothing qualifies, including for an
     * empty array. For example, an entry with system s and code c next to an entry with only a
     * code yields one Coding (s, c).
     */
    fun getCodings(jsonArray: JSONArray): List<Coding>? {
        val lastCoding = jsonArray.length() - 1
        var codes: MutableList<Coding>? = null
        for (i in 0..lastCoding) {
            val coding = jsonArray.getJSONObject(i)
            val system = if (coding.has("system")) coding.getString("system") else null
            var value = if (coding.has("value")) coding.getString("value") else null
            // "code" overrides "value" when both are present
            value = if (coding.has("code")) coding.getString("code") else value
            val display = if (coding.has("display")) coding.getString("display") else null
            if (system != null && value != null) {
                if (codes == null) codes = mutableListOf()
                val code = Coding(system, value, display)
                codes.add(code)
            }
        }
        return codes
    }

    /**
     * Collects codes in a fixed order: all diagnoses first, then procedures, then for each item
     * its service codes before its location codes. Duplicates are kept, and the result is an empty
     * list, never null, when nothing matches.
     */
    fun getAllCodes(resourceJson: JSONObject): List<Coding> {
        val codes = mutableListOf<Coding>()
        if (resourceJson.has("diagnosis")) {
            // "diagnosis" is an array, while "procedure" and "item" are read as a single object or an
            // array of objects; a different shape throws JSONException.
            val diagnosisArray = resourceJson.getJSONArray("diagnosis")
            val lastDiagnosis = diagnosisArray.length() -1

            for (i in 0..lastDiagnosis) {
                val diagnosisJson = diagnosisArray.getJSONObject(i)
                if (diagnosisJson.has("diagnosisCodeableConcept")) {
                    val codeableConcept = diagnosisJson.getJSONObject("diagnosisCodeableConcept")
                    if (codeableConcept.has("coding")) {
                        val coding = codeableConcept.getJSONArray("coding")

                        val result = api.codingUtils.getCodings(coding)
                        if (result != null) codes.addAll(result)

                    }
                }
            }
        }

        if (resourceJson.has("procedure")) { // an object or an array of objects
            for (procedureJson in getObjects(resourceJson, "procedure")) {
            if (procedureJson.has("procedureCodeableConcept")) {
                val codeableConcept = procedureJson.getJSONObject("procedureCodeableConcept")
                if (codeableConcept.has("coding")) {
                    val coding = codeableConcept.getJSONArray("coding")
                    val result = api.codingUtils.getCodings(coding)
                    if (result != null) codes.addAll(result)

                }

            }
            }
        }

        if (resourceJson.has("item")) {
            for (itemJson in getObjects(resourceJson, "item")) {
            if (itemJson.has("service")) {
                val codeableConcept = itemJson.getJSONObject("service")
                if (codeableConcept.has("coding")) {
                    val coding = codeableConcept.getJSONArray("coding")
                    val result = api.codingUtils.getCodings(coding)
                    if (result != null) codes.addAll(result)
                }
            }
            if (itemJson.has("locationCodeableConcept")) {
                val codeableConcept = itemJson.getJSONObject("locationCodeableConcept")
                if (codeableConcept.has("coding")) {
                    val coding = codeableConcept.getJSONArray("coding")
                    val result = api.codingUtils.getCodings(coding)
                    if (result != null) codes.addAll(result)
                }
            }
            }
        }
        return codes
    }

    /**
     * Handles a key that may hold one object or an array. optJSONArray gives null for a non-array,
     * and then getJSONObject wraps the single object in a one-element list; any other value type
     * makes it throw JSONException.
     */
    private fun getObjects(json: JSONObject, key: String): List<JSONObject> {
        val array = json.optJSONArray(key) ?: return listOf(json.getJSONObject(key))
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
}
