/*
 * Pulls provider and facility identifiers out of resource JSON, reading each reference's
 * identifier object and keeping only its system and value. The JSON builders return a small object
 * shaped {"coding": {"system": ..., "code": ...}}, either singly or as a list for a careTeam
 * array. getProvider wraps the same pair in an HpProvider. The class holds no state, so each call
 * depends only on its argument.
 */
package com.valdanix.android.hxservices.hp

import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.public_models.hp.HpProvider
import org.json.JSONArray
import org.json.JSONObject

class ProviderUtils (){

    /**
     * Returns null unless jsonObject has a provider whose identifier object carries both system
     * and value; the identifier value is stored under code. An identifier that is an array rather
     * than an object makes getJSONObject throw.
     */
    fun getProviderJson(jsonObject: JSONObject): JSONObject? {
        var providerJson: JSONObject? = null

        if (jsonObject.has("provider")) {
            val provider: JSONObject = jsonObject.getJSONObject("provider")

            if (provider.has("identifier")) {
                val identifierJson = provider.getJSONObject("identifier")

                //todo this doesn't get all
                val identSystem = identifierJson.getValue("system")
                val identCode = identifierJson.getValue("value")

                if (identSystem != null && identCode != null) {

                    providerJson = JSONObject()

                    val coding = JSONObject()
                    coding.put("system", identSystem)
                    coding.put("code", identCode)

                    providerJson.put("coding", coding)

                    val providerJson = JSONObject()


                }

            }

        }

        return providerJson
    }

    /**
     * Same result shape as getProviderJson, but read from the facility key.
     */
    fun getFacilityJson(resourceJson: JSONObject): JSONObject? {
        var providerJson: JSONObject? = null

        if (resourceJson.has("facility")) {
            val provider: JSONObject = resourceJson.getJSONObject("facility")

            if (provider.has("identifier")) {
                val identifierJson = provider.getJSONObject("identifier")

                //todo this doesn't get all
                val identSystem = identifierJson.getValue("system")
                val identCode = identifierJson.getValue("value")

                if (identSystem != null && identCode != null) {

                    providerJson = JSONObject()

                    val coding = JSONObject()
                    coding.put("system", identSystem)
                    coding.put("code", identCode)

                    providerJson.put("coding", coding)

                    val providerJson = JSONObject()


                }

            }

        }

        return providerJson
    }

    /**
     * The list is created as soon as any entry has a provider, so an array whose providers all
     * lack a usable identifier returns an empty list. An array with no provider entries, or an
     * empty array, returns null. Example: [{provider with system and value}, {no provider}] gives
     * one element.
     */
    fun getProviderJson(careTeamArray: JSONArray): List<JSONObject>? {
        var list: MutableList<JSONObject>? = null
        val end = careTeamArray.length() - 1

        for (index in 0 .. end) {
            val jsonObject = careTeamArray.getJSONObject(index)

            if (jsonObject.has("provider")) {
                if (list == null) {
                    list = mutableListOf<JSONObject>()
                }


                val provider: JSONObject = jsonObject.getJSONObject("provider")

                if (provider.has("identifier")) {
                    val identifierJson = provider.getJSONObject("identifier")

                    //todo this doesn't get all
                    val identSystem = identifierJson.getValue("system")
                    val identCode = identifierJson.getValue("value")

                    if (identSystem != null && identCode != null) {

                        val providerJson = JSONObject()

                        val coding = JSONObject()
                        coding.put("system", identSystem)
                        coding.put("code", identCode)

                        providerJson.put("coding", coding)

                        val json = JSONObject()
                        json.put("provider", providerJson)

                        list.add(providerJson)
                    }

                }


            }


        }

        return list
    }

    /**
     * Wraps the identifier's system and value in a Coding inside HpProvider; returns null when
     * provider, identifier, system or value is absent.
     */
    fun getProvider(jsonObject: JSONObject): HpProvider? {
        var provider: HpProvider? = null

        if (jsonObject.has("provider")) {
            val json: JSONObject = jsonObject.getJSONObject("provider")

            if (json.has("identifier")) {
                val identifierJson = json.getJSONObject("identifier")

                //todo this doesn't get all
                val identSystem = identifierJson.getValue("system")
                val identCode = identifierJson.getValue("value")

                if (identSystem != null && identCode != null) {

                    provider = HpProvider(
                        Coding(identSystem, identCode)
                    )
                }

            }

        }

        return provider
    }

}
