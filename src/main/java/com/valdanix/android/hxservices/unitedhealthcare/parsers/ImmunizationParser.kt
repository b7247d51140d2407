/*
 * Turns an Immunization resource into a reduced JSON record and looks up the organization named by
 * its first performer, so that the organization's id can be recorded as an NPI. parse checks the
 * type and vaccineCode, copies selected fields and stamps sourceId. It then passes the performer
 * reference to getOrganization, which fetches it through getResultForLink using the bearer token
 * from the auth object. The organization lookup writes facility_npi onto the input resource and
 * appends to the caller's npiList; it does not change the returned record.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.Get
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.putBool
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class ImmunizationParser(var api: Api) {
    private var TAG = "ImmunizationParser"
    /**
     * One Get helper built from api is reused for every request this parser makes.
     */
    private val get = Get(api)

    /**
     * Copies key in its string form only when resource has it; an absent key leaves jsonObject
     * unchanged.
     */
    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            jsonObject.put(key,resource.getString(key))
        }
    }

    /**
     * Returns the status code and body from get.execute; any exception while building or sending
     * the request becomes (404, null), which getOrganization handles the same way as a real
     * not-found.
     */
    fun getResultForLink(auth: UnitedHealthcareAuth, link: String) : Pair<Int, String?> {
        return try {
            val headers = hashMapOf<String, String>()
            headers["Content-Type"] = "application/json"
            headers["charset"] = "UTF-8"
            headers["Authorization"] = "Bearer ${auth.access_token}"
            val params = hashMapOf<String,String>()
            get.execute(link, params, headers)
        } catch (e: Exception) {
            Pair(404, null)
        }
    }

    private fun getOrganization(resource: String,
                                auth: UnitedHealthcareAuth,
                                originalResourceObject: JSONObject,
                                npiList: MutableList<NpiObj>
    ) {
        val loweredResource = resource.lowercase(Locale.getDefault())
        // Only references that contain organization, in any case, go on: Organization/42 is
        // fetched, while Practitioner/7 returns at once without a request.
        if (loweredResource.indexOf("organization")==-1) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG url does not contain organization ignoring")
                Log.d(TAG, " url does not contain organization ignoring")
            }

            return
        }

        val url = "https://sandbox.fhir.flex.optum.com/R4/${resource}"
        val pair = getResultForLink(auth, url)
        if (pair.first==404) {
            return
        }

        // Statuses other than 404 and 200 pass both checks without recording anything.
        if (pair.first==200) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG resourceType=${originalResourceObject.getString(
                    "resourceType")}")
                Log.d("verbose", "$TAG url=$url")
                Log.d("verbose", "$TAG pair.second=${pair.second}")
                Log.d(TAG, "pair.second=${pair.second}")
                // providerJson is stored on the input resource only in verbose mode.
                originalResourceObject.put("providerJson", pair.second)

            }
            val j = JSONObject(pair.second as String)
            if (j.has("name")) {
                val name = j.optJSONObject("name")
                // The NPI is recorded only when "name" is an object whose "family" and "given" are
                // both arrays; other name shapes are skipped.
                if (name != null && name.optJSONArray("family") != null &&
                    name.optJSONArray("given") != null) {
                    // The organization's own id is recorded as the facility NPI, both on the input
                    // resource and as a new entry in npiList.
                    val id = j.getString("id")
                    originalResourceObject.put("facility_npi", id)
                    npiList.add(NpiObj("organization", "http://hl7.org/fhir/sid/us-npi", id))
                }

            }
        }


    }

    fun parse(auth: UnitedHealthcareAuth,
              resource: JSONObject,
              npiList: MutableList<NpiObj>
    ): JSONObject? {
        LighthouseUtils(api)
        if (api.isVerbose()) {
            Log.d("verbose", "ImmunizationParser::parse()")
        }

        // A resource with no resourceType is accepted; only a different type is rejected.
        if (resource.has("resourceType")) {
            if (resource.getString("resourceType") != "Immunization") {
                return null
            }
        }

        // A resource without vaccineCode is dropped.
        if (!resource.has("vaccineCode")) {
            return null
        }

        val result = JSONObject()
        // Each field is filled from resource by the putValue, putBool and putObject helpers under
        // the same key.
        result.putValue("id", resource)
        result.putValue("resourceType", resource)
        result.putValue("date", resource)
        result.putValue("status", resource)
        result.putBool("wasNotGiven", resource)
        result.putValue("reported", resource)
        result.putObject("vaccineCode", resource)
        result.putValue("lotNumber", resource)


        val careService = api.currentCareService
        if (careService != null) {
            // sourceId is the current care service's id, or Unknown when none is set.
            result.put("sourceId", careService.id)
        } else {
            result.put("sourceId", "Unknown")
        }

        // performer
        if (resource.has("performer")) {
            // Only the first performer is examined; an empty array, or a first entry without
            // actor.reference, skips the lookup.
            val array = resource.getJSONArray("performer")
            if (array.length() > 0) {
                val entry = array.getJSONObject(0)
                if (entry.has("actor")) {
                    val actor = entry.getJSONObject("actor")
                    if (actor != null) {
                        if (actor.has("reference")) {
                            val reference = actor.getString("reference")

                            // getResultForLink returns its pair directly, so parse waits for the
                            // lookup to finish before it returns.
                            getOrganization(reference, auth, resource, npiList)

                        }
                    }
                }
            }
        }

        if (api.isVerbose()) {
            Log.d("verbose", "parsed $result")
            Log.d(TAG, "parsed $result")
        }

        // deleteArray carries a vaccineCode entry built by the putObject helper and is returned
        // inside the record.
        val deleteArray = JSONArray()
        deleteArray.putObject("key", "vaccineCode")
        result.put("deleteArray", deleteArray)

        if (api.isVerbose()) {
            Log.d("verbose", "deleteArray $deleteArray")
            Log.d(TAG, "deleteArray $deleteArray")
        }

        return result

    }

}
