/*
 * Resolves the practitioner and organization references of every stored health object and writes
 * the results back into the matching raw resources. getAllReferences walks the healthObjects
 * array, finds each object's raw JSON in originalMap by id, picks which reference field to read,
 * and calls getOrganization and then getDoctor. Both lookups share one url-keyed doctors map for
 * the run, so a reference fetched once is reused for later resources, and a null entry marks a url
 * that failed on scope. Results land on the raw resource under "organization" or "provider", with
 * a display-name fallback when the fetch fails.
 */
package com.valdanix.android.hxservices.lighthouse.rest

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.private_models.HxBundleResponse
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReferencesRest (
    val api: Api,
    val clientInfo: VaClientInfo?,
    val auth: VaAuth,
    val originalMap: Map<String,JSONObject>
) {
    @Throws(CancellationException::class, HxException::class)
    fun getAllReferences() {
        val fhirR2Utils = FhirR2Utils(api)
        val paramsDoKey = HashMap<String, String>()
        Log.d("VaApi", "getAllReferences()")
        // Only entries with a resourceType are processed, and each one's id must be present in
        // originalMap, or the !! throws.
        val arr: JSONArray = api.dataManager.getJSONArray("healthObjects")
        // This map is local to the call, so the cache of resolved references starts empty on each
        // run.
        val doctors = LinkedHashMap<String, JSONObject?>()

        for (i in 0 until arr.length()) {
            val resourceObject: JSONObject = arr.getJSONObject(i)
            if (resourceObject.has("resourceType")) {
                Log.d("VaApi", "resourceType=${resourceObject.getString("resourceType")}")
                val id = resourceObject.getString("id")
                val originalResourceObject = originalMap[id]!!

                // The first field present wins, in the order asserter, requester, performer,
                // prescriber; a resource with none of them uses an empty key, which
                // getOrgAndProvider receives as is.
                val key = if (originalResourceObject.has("asserter"))
                    "asserter"
                else if (originalResourceObject.has("requester"))
                    "requester"
                else if (originalResourceObject.has("performer"))
                    "performer"
                else if (originalResourceObject.has("prescriber"))
                    "prescriber"
                else
                    ""

                val orgAndProvider = fhirR2Utils.getOrgAndProvider(originalResourceObject, key)

                // The organization lookup runs before the provider lookup, and each runs only when
                // its reference was found.
                orgAndProvider.organizationRef?.let {
                    getOrganization(doctors, key, orgAndProvider, auth, originalResourceObject)
                }

                orgAndProvider.providerRef?.let {
                    getDoctor(doctors, key, orgAndProvider, auth, originalResourceObject)
                }
            }
        }
    }

    /**
     * Follows a medicationReference link and copies the fetched Medication into both the resource
     * and the internal codes table. The request carries the patient id and the status filter, and
     * in mock mode the reference is rewritten to api.baseUrl. On 200 the whole fetched body is
     * stored on med under "code". A compact object with the med's id, its resourceType and the
     * fetched code is then stored in internalDataManager's "codes" under the med id. Any other
     * status is only logged, and a medicationReference without a "reference" field does nothing.
     */
    @Throws(JSONException::class)
    private fun getMedicationReference(med: JSONObject, accessToken: String) {
        val paramsDoKey = HashMap<String, String>()
        paramsDoKey["patient"] = auth.patient!!
        paramsDoKey["status"] = "active,completed,intended"
        var jsonMed = med.getJSONObject("medicationReference")
        val id = med.getString("id")
        if (api.isVerbose) {
            Log.d("verbose", "${TAG} medicationReference=${jsonMed}")
            Log.d(TAG, "medicationReference=${jsonMed}")
        }

        if (jsonMed.has("reference")) {
            var ref: String = jsonMed.getString("reference")
            if(api.isMock) ref = ref.replace("https://fhir-proxy.example", api.baseUrl)
            val resp = api.executeRawRequest(accessToken, ref, paramsDoKey)
            if (resp.statusCode == 200) {
                val refObj = JSONObject(resp.data)
                med.putObject("code", refObj)

                val medicationObj = JSONObject()
                medicationObj.put("id", med.getString("id"))
                medicationObj.put("resourceType", med.getString("resourceType"))
                // refObj.getJSONObject throws JSONException if the fetched body has no code
                // object.
                medicationObj.put("code", refObj.getJSONObject("code"))

                api.internalDataManager.getJSONObject("codes").put(id, medicationObj)
            } else {
                Log.d(TAG, "Reference failed ${resp.statusCode}, error=${resp.error}")
            }
        }
    }

    /**
     * Attaches a provider object to the raw resource for the practitioner reference, checking the
     * doctors cache first. A cached url attaches the stored object, or nothing when the cached
     * value is null. Otherwise the reference is fetched, and on success the first given name and
     * first family name become an NPI1 entry that is attached and cached.
     */
    @Throws(HxException::class, JSONException::class)
    private fun getDoctor(
        doctors: MutableMap<String, JSONObject?>,
        key: String,
        orgAndProvider: FhirR2Utils.OrgProvider,
        accessToken: VaAuth,
        originalResourceObject: JSONObject
    ) {
        var url = orgAndProvider.providerRef ?: ""

        if(doctors.containsKey(url)) {
            if(api.isVerbose) {
                Log.d("verbose", "skipping already found provider for url=${url}")
            }
            val familyObj = doctors[url] ?: return
            originalResourceObject.put("provider", familyObj)
        } else {
            if (api.isMock) {
                // In mock mode, swap the scheme and host for the mock base URL
                var index = url.indexOf("https://")
                // The slash search starts eight characters past the scheme prefix, so it finds the
                // slash that ends the host; everything before it is replaced by api.baseUrl and
                // the path is kept. A url with no further slash is left unchanged.
                index = url.indexOf("/", index + 8)
                if (index != -1) {
                    val subtext = url.substring(0, index)
                    url = url.replace(subtext, api.baseUrl)
                }
            }

            val rr: HxBundleResponse = api.vaApi.getDataForLink(url, auth)
            // Fall back to the display name when the lookup fails
            if(rr.statusCode != 200) {
                // The fallback needs the resource to hold the chosen key and a display name; the
                // display becomes firstName with an empty lastName, and the object is cached under
                // the url.
                if(originalResourceObject.has(key)) {
                    // Parse out what data we can....
                    orgAndProvider.providerDisplay?.let { display ->
                        val npiObj = JSONObject()
                        npiObj.put("type", CommonConstants.NPI1)
                        npiObj.put("firstName", display)
                        npiObj.put("lastName", "")

                        originalResourceObject.put("provider", npiObj)
                        doctors.put(url, npiObj)
                    }

                }
            }

            // A -23 status replaces any fallback cache entry with null, so later resources sharing
            // this url attach nothing, though the fallback already put on this resource stays.
            if(rr.statusCode == -23) {
                if(api.isVerbose) {
                    Log.d(TAG, "skipping this resource due to scope errors")
                    Log.d("verbose", "${TAG} skipping this resource due to scope errors")
                }
                doctors[url] = null
                return
            }

            if(api.isVerbose) {
                Log.d("verbose", "${TAG} resourceType=${originalResourceObject.getString("resourceType")}")
            }
            if(api.isVerbose) {
                Log.d("verbose", "${TAG} url=${url}")
                Log.d("verbose", "${TAG} pair.second=${rr.data}")
                Log.d(TAG, "pair.second=${rr.data}")
                // The raw response body is kept on the resource under providerJson only when
                // verbose.
                originalResourceObject.put("providerJson",rr.data)
            }

            if(rr.statusCode != 200) return

            // The response body is parsed only when the status was 200.
            val pair = JSONObject(rr.data)

            val nameObj: JSONObject
            // A response without a name attaches and caches nothing, so the url is fetched again
            // for the next resource that cites it.
            if (pair.has("name")) {
                nameObj = pair.getJSONObject("name")

                // getJSONArray throws JSONException if family or given is missing, and get(0)
                // throws on an empty array.
                val familyArray = nameObj.getJSONArray("family")
                val givenArray = nameObj.getJSONArray("given")

                val familyObj = JSONObject()
                val role = CommonConstants.NPI1
                if (pair.has("gender")) {
                    familyObj.put("gender", pair.getString("gender"))
                }

                val resourceName = pair.getString("id")
                familyObj.put("type", role)
                familyObj.put ("firstName", givenArray.get(0))
                familyObj.put ("lastName", familyArray.get(0))
                // code joins the fetched id with the url's last path segment; for id "abc" and a
                // url ending in "/Practitioner/42" it becomes "abc42".
                val patientDr = url.substring(url.lastIndexOf("/") + 1)
                familyObj.put("code", "${resourceName}${patientDr}")

                originalResourceObject.put("provider", familyObj)
                doctors.put(url, familyObj)
            }
        }
    }

    /**
     * Attaches an organization object for the organization reference, following the same cache,
     * mock rewrite, fallback and scope handling as getDoctor but writing under "organization". The
     * fallback is an NPI2 entry that carries only the display name as businessName. On success,
     * the first line of the first address, together with the city, state, postal code, name and
     * id, forms the object that is attached and cached.
     */
    @Throws(HxException::class, JSONException::class)
    private fun getOrganization(
        doctors: MutableMap<String, JSONObject?>,
        key: String,
        orgAndProvider: FhirR2Utils.OrgProvider,
        accessToken: VaAuth,
        originalResourceObject: JSONObject
    ) {
        var url = orgAndProvider.organizationRef ?: ""

        if(doctors.containsKey(url)) {
            if(api.isVerbose) {
                Log.d("verbose", "skipping already found organization for url=${url}")
            }
            val familyObj = doctors[url] ?: return
            originalResourceObject.put("organization", familyObj)
        } else {
            if (api.isMock) {
                // In mock mode, swap the scheme and host for the mock base URL
                var index = url.indexOf("https://")
                index = url.indexOf("/", index + 8)
                if (index != -1) {
                    val subtext = url.substring(0, index)
                    url = url.replace(subtext, api.baseUrl)
                }
            }

            val rr: HxBundleResponse = api.vaApi.getDataForLink(url, accessToken)
            // Fall back to the display name when the lookup fails
            if(rr.statusCode != 200) {
                if(originalResourceObject.has(key)) {
                    // Parse out what data we can....
                    orgAndProvider.organizationDisplay?.let { display ->
                        val businessNameObj = JSONObject()
                        businessNameObj.put("type", CommonConstants.NPI2)
                        businessNameObj.put("businessName", display)

                        originalResourceObject.put("organization", businessNameObj)
                        doctors.put(url, businessNameObj)
                    }
                }
            }

            if(rr.statusCode == -23) {
                if(api.isVerbose) {
                    Log.d(TAG, "skipping this resource due to scope errors")
                    Log.d("verbose", "${TAG} skipping this resource due to scope errors")
                }
                doctors[url] = null
                return
            }

            if(api.isVerbose) {
                Log.d("verbose", "${TAG} resourceType=${originalResourceObject.getString("resourceType")}")
            }
            if(api.isVerbose) {
                Log.d("verbose", "${TAG} url=${url}")
                Log.d("verbose", "${TAG} pair.second=${rr.data}")
                Log.d(TAG, "pair.second=${rr.data}")
                originalResourceObject.put("providerJson",rr.data)
            }
            if(rr.statusCode != 200) return
            val pair = JSONObject(rr.data)

            if (pair.has("name")) {
                // Here name is read as a plain string, whereas getDoctor reads it as an object.
                val resourceName = pair.getString("name")
                // address is an array of {"line": [...], "city", "state", "postalCode"}
                if(pair.has("address")) {
                    val addresses = pair.getJSONArray("address")
                    // Only the first address and its first line are used; getJSONObject(0) and
                    // getString(0) throw on empty arrays.
                    val address0 = addresses.getJSONObject(0)

                    // Without a line array nothing is attached or cached, even when the name and
                    // city are present.
                    if(address0.has("line")) {
                        val lineArr = address0.getJSONArray("line")
                        val line0 = lineArr.getString(0)

                        // city, state, postalCode and id stay null when absent, and JSONObject.put
                        // with a null value stores no key, so those fields are simply left out.
                        val city = if(address0.has("city")) address0.getString("city") else null
                        val state = if(address0.has("state")) address0.getString("state") else null
                        val postalCode = if(address0.has("postalCode")) address0.getString("postalCode") else null

                        var professionalId:String? = null
                        if(pair.has("id")) {
                            professionalId = pair.getString("id")
                        }
                        val businessNameObj = JSONObject()
                        businessNameObj.put("addressLine1", line0)
                        businessNameObj.put("city", city)
                        businessNameObj.put("state", state)
                        businessNameObj.put("postal", postalCode)
                        businessNameObj.put("businessName", resourceName)
                        businessNameObj.put("id", professionalId)

                        originalResourceObject.put("organization", businessNameObj)
                        doctors.put(url, businessNameObj)
                    }
                }
            }
        }
    }

    companion object {
        val TAG = "ReferencesRest"
    }
}
