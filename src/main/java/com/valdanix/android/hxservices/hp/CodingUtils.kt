/*
 * Converts coding JSON into Coding models and collects the codes a resource carries in its
 * diagnosis, procedure and item sections. getCoding handles one object and getCodings an array;
 * both require a system plus a code, where code falls back to value. getAllCodes walks the
 * resource sections, feeds each coding array to getCodings through api.codingUtils, and
 * concatenates the results. objectsOf lets procedure and item be either a single object or an
 * array.
 */
package com.valdanix.android.hxservices.hp

import com.valdanix.android.hxservices.HpApi
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONArray
import org.json.JSONObject

class CodingUtils(var api: HpApi) {

    /**
     * code starts as value and is replaced when a code key exists, so {system, value:"A1"} yields
     * code A1, and {system, value:"A1", code:"B2"} yields B2. Without system, or with neither code
     * nor value, the result is null. The returned Coding is built from system and code only.
     */
    fun getCoding(jsonObject: JSONObject): Coding?{
        var system: String? = null
        if (jsonObject.has("system")) {
            system = jsonObject.getString("system")
        }
        var value: String? = null
        if (jsonObject.has("value")) {
            value = jsonObject.getString("value")
        }
        var code = value
        if (jsonObject.has("code")) {
            code = jsonObject.getString("code")
        }
        var name: String? = null
        if (jsonObject.has("display")) {
            name = jsonObject.getString("display")
        }

        var coding: Coding? = null

        if (system != null && code != null) {
            val newJsonObject = JSONObject()
            newJsonObject.put("system", system)
            newJsonObject.put("code", code)
            if (name != null) {
                newJsonObject.put("display", name)
            }
            coding = Coding(system, code)
        }

        return coding
    }

    /**
     * Applies the same system and code-or-value rule to each element, keeping array order and also
     * passing display to Coding. Returns null, not an empty list, when the array is empty or no
     * element qualifies. Example: three elements where the middle one lacks system give a list of
     * two.
     */
    fun getCodings(jsonArray: JSONArray): List<Coding>? {
        var list: MutableList<Coding>? = null

        val end = jsonArray.length() - 1
        for (index in 0..end) {
            val jsonObject = jsonArray.getJSONObject(index)

            var system: String? = null
            if (jsonObject.has("system")) {
                system = jsonObject.getString("system")
            }
            var value: String? = null
            if (jsonObject.has("value")) {
                value = jsonObject.getString("value")
            }
            var code = value
            if (jsonObject.has("code")) {
                code = jsonObject.getString("code")
            }
            var name: String? = null
            if (jsonObject.has("display")) {
                name = jsonObject.getString("display")
            }

            if (system != null && code != null) {
                val coding = Coding(system, code, name)
                if (list == null) {
                    list = mutableListOf<Coding>()
                }
                list.add(coding)
            }
        }

        return list
    }

    /**
     * Never returns null. Sections are appended in a fixed order: all diagnosis codings first,
     * then procedure, then item, with service codings before locationCodeableConcept codings
     * inside each item. Duplicates are kept, and elements missing the intermediate keys are
     * skipped silently.
     */
    fun getAllCodes(resourceJson: JSONObject): List<Coding> {
        val list1: MutableList<Coding> = mutableListOf<Coding>()

        if (resourceJson.has("diagnosis")) {
            // "diagnosis" is read as an array, while "procedure" and "item" below may be either
            // an array or a single object.
            val json = resourceJson.getJSONArray("diagnosis")

            val end = json.length() - 1
            for (index in 0..end) {
                val jsonObject = json.getJSONObject(index)

                if (jsonObject.has("diagnosisCodeableConcept")) {
                    val codeableJson = jsonObject.getJSONObject("diagnosisCodeableConcept")

                    if (codeableJson.has("coding")) {
                        val codingJson = codeableJson.getJSONArray("coding")
                        var codes = api.codingUtils.getCodings(codingJson)

                        if (codes != null) {
                            list1.addAll(codes)
                        }
                    }
                }
            }
        }

        if (resourceJson.has("procedure")) {
            for (json in objectsOf(resourceJson, "procedure")) {

            if (json.has("procedureCodeableConcept")) {
                val codeableJson = json.getJSONObject("procedureCodeableConcept")

                if (codeableJson.has("coding")) {
                    val codingJson = codeableJson.getJSONArray("coding")
                    var codes = api.codingUtils.getCodings(codingJson)

                    if (codes != null) {
                        list1.addAll(codes)
                    }
                }
            }
            }
        }

        if (resourceJson.has("item")) {
            for (json in objectsOf(resourceJson, "item")) {

            if (json.has("service")) {
                val codeableJson = json.getJSONObject("service")

                if (codeableJson.has("coding")) {
                    val codingJson = codeableJson.getJSONArray("coding")
                    var codes = api.codingUtils.getCodings(codingJson)

                    if (codes != null) {
                        list1.addAll(codes)
                    }
                }
            }

            if (json.has("locationCodeableConcept")) {
                val codeableJson = json.getJSONObject("locationCodeableConcept")

                if (codeableJson.has("coding")) {
                    val codingJson = codeableJson.getJSONArray("coding")
                    var codes = api.codingUtils.getCodings(codingJson)

                    if (codes != null) {
                        list1.addAll(codes)
                    }
                }
            }
            }
        }

        return list1
    }

    /**
     * optJSONArray returns null when the value is not an array, in which case the value must be an
     * object or getJSONObject throws JSONException. An array of two objects gives a list of two; a
     * single object gives a one-element list.
     */
    private fun objectsOf(json: JSONObject, key: String): List<JSONObject> {
        val array = json.optJSONArray(key) ?: return listOf(json.getJSONObject(key))
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
}
