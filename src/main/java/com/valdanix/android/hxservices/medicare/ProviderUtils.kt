/*
 * Extracts provider and facility references from identifier objects holding system and value.
 * getFacilityJson and both getProviderJson overloads rebuild the pair as JSON with a coding key
 * whose value is a single object of system and code, not an array. getProvider wraps the same pair
 * in a MedicareProvider. Each returns null when the expected key is missing or system or value is
 * null, and the class holds no state.
 */
package com.valdanix.android.hxservices.medicare

import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.public_models.medicare.MedicareProvider
import org.json.JSONArray
import org.json.JSONObject

class ProviderUtils {
    /**
     * Reads provider.identifier. If provider or identifier is present but is not an object,
     * getJSONObject throws JSONException.
     */
    fun getProviderJson(jsonObject: JSONObject): JSONObject? {
        if (jsonObject.has("provider")) {
            val providerJson = jsonObject.getJSONObject("provider")
            if (providerJson.has("identifier")) {
                val identifier = providerJson.getJSONObject("identifier")
                val uri = identifier.getValue("system")
                val value = identifier.getValue("value")
                if (uri != null && value != null) {
                    val obj = JSONObject()

                    val codings = JSONObject()
                    val coding  = JSONObject()
                    coding.put("system", uri)
                    coding.put("code", value)
                    obj.put("coding", coding)
                    return obj
                }
            }
        }
        return null
    }

    /**
     * Applies the same transformation as getProviderJson, but to facility.identifier.
     */
    fun getFacilityJson(resourceJson: JSONObject): JSONObject? {
        if (resourceJson.has("facility")) {
            val parentJson = resourceJson.getJSONObject("facility")
            if (parentJson.has("identifier")) {
                val identifier = parentJson.getJSONObject("identifier")
                val uri = identifier.getValue("system")
                val value = identifier.getValue("value")
                if (uri != null && value != null) {
                    val obj = JSONObject()
                    val codings = JSONObject()
                    val coding  = JSONObject()
                    coding.put("system", uri)
                    coding.put("code", value)
                    obj.put("coding", coding)
                    return obj
                }
            }
        }
        return null
    }

    /**
     * Returns one coding object per care-team entry with a complete identifier, in array order.
     * The list is created as soon as any entry has a provider key, so the result is null when no
     * entry has one but may be empty when the providers lack usable identifiers.
     */
    fun getProviderJson(careTeamArray: JSONArray): List<JSONObject>? {
        val lastCareTeam = careTeamArray.length() - 1
        var providers: MutableList<JSONObject>? = null
        for (i in 0..lastCareTeam) {
            val careTeamJson = careTeamArray.getJSONObject(i)
            if (careTeamJson.has("provider")) {
                if (providers == null) providers = mutableListOf()
                val providerJson = careTeamJson.getJSONObject("provider")
                if (providerJson.has("identifier")) {
                    val identifier = providerJson.getJSONObject("identifier")
                    val uri = identifier.getValue("system")
                    val value = identifier.getValue("value")
                    if (uri != null && value != null) {
                        val coding = JSONObject()
                        coding.put("system", uri)
                        coding.put("code", value)
                        val codings = JSONObject()
                        codings.put("coding", coding)
                        val obj = JSONObject()
                        obj.put("provider", codings)
                        providers.add(codings)
                    }
                }
            }
        }
        return providers
    }

    /**
     * Keeps the identifier value as the Coding code. For example, system s and value 123 give a
     * MedicareProvider whose coding is (s, 123).
     */
    fun getProvider(jsonObject: JSONObject): MedicareProvider? {
        if (jsonObject.has("provider")) {
            val providerJson = jsonObject.getJSONObject("provider")
            if (providerJson.has("identifier")) {
                val identifier = providerJson.getJSONObject("identifier")
                val uri = identifier.getValue("system")
                val value = identifier.getValue("value")
                if (uri != null && value != null) {

                    val provider = MedicareProvider(
                        coding = Coding(
                            uri,
                            value)
                    )

                    return provider
                }
            }
        }
        return null
    }
}
