/*
 * Turns a flat JSON object into an Immunization in one pass through create(). Each top-level key
 * is read into a nullable local only when present, and the source id, provider and organization
 * come from epicApi. The Immunization is returned only when nine required fields are all non-null,
 * otherwise null. Nested period and medlineLookup objects, when present, must hold all their inner
 * keys, or reading them throws.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

internal class ImmunizationFactory(var api: Api) {


    private val TAG = "ImmunizationFactory"

    /**
     * The Api is used for isVerbose and for the epicApi lookups. No state is kept between calls.
     */
    fun create(obj: JSONObject): HealthObject? {

        if (api.isVerbose)
        {
            Log.d("verbose", "building immunization")
            Log.d(TAG, "building immunization")
        }
        val id = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        // When a period object exists, both start and end must be in it, because getString throws
        // on a missing key. The dates are kept as given, with no trimDateStr and no default.
        val period = if (obj.has("period")) {
            val periodObj = obj.getJSONObject("period")
            if (api.isVerbose)
            {
                Log.d("verbose", "found period")
                Log.d(TAG, "found period")
            }
            DatePeriod().apply {
                start = periodObj.getString("start")
                end = periodObj.getString("end")
            }
        } else {
            null
        }
        // medlineLookup is optional, but when it is present both type and url are required inner
        // keys. A missing one throws JSONException rather than giving null.
        val lookup = if (obj.has("medlineLookup")) {
            val medlineLookupObj = obj.getJSONObject("medlineLookup")
            val type = medlineLookupObj.getString("type")!!
            val url = medlineLookupObj.getString("url")!!
            MedlineLookup(type, url)
        } else {
            null
        }
        // wasNotGiven and reported are parsed here but never passed to the Immunization.
        val wasNotGiven = if (obj.has("wasNotGiven")) obj.getBoolean("wasNotGiven") else null
        val reported = if (obj.has("reported")) obj.getBoolean("reported") else null
        val type = if (obj.has("type")) { obj.getString("type") } else {null}
        val sourceId = api.epicApi.getSourceId(obj)
        val text = if (obj.has("text")) { obj.getString("text") } else {null}
        val shortText = if (obj.has("shortText")) { obj.getString("shortText") } else {null}
        val deduplicationKey = if (obj.has("deduplicationKey")) { obj.getString("deduplicationKey") } else {null}
        // Any subset of code, system and display yields a Coding, so coding counts as present
        // whenever the coding key exists.
        val coding = if (obj.has("coding")) {
            val codingObj = obj.getJSONObject("coding")
            val code = if (codingObj.has("code")) codingObj.getString("code") else null
            val system = if (codingObj.has("system")) codingObj.getString("system") else null
            val display = if (codingObj.has("display")) codingObj.getString("display") else null
            Coding(system, code, display)
        } else {
            null
        }

        // These lookups use the sourceId from epicApi and run before the completeness check, even
        // for records that are then rejected.
        val valdanixProvider =  api.epicApi.getValdanixProvider(obj,sourceId)
        val valdanixOrganization = api.epicApi.getValdanixOrganization(obj,sourceId)
        if (api.isVerbose)
        {
            Log.d("verbose", "creating condition from" + obj)
            Log.d(TAG, "creating condition from" + obj)
        }
        // Required fields are id, resourceType, status, period, coding, type, text, shortText and
        // deduplicationKey. Lookup, provider and organization may be null.
        if (id != null && resourceType != null && status != null && period != null && coding != null && type != null && text != null && shortText != null && deduplicationKey != null)
        {
        val immunization = Immunization(id, type, status, sourceId, text, period, shortText, resourceType, valdanixProvider, valdanixOrganization, coding, deduplicationKey, lookup )
            if (api.isVerbose) {
                Log.d("verbose", "created immunization")
                Log.d(TAG, "created immunization")
            }
            return immunization
        }
        // These two failure logs are written on every rejection, whatever the value of
        // api.isVerbose.
        Log.d("verbose", "$TAG error creating Immunization instance\n one of id,resourceType,datePeriod,coding\ntype text,shortText,deduplicationKey was null")
        Log.d(TAG, "error creating Immunization instance\n one of id,resourceType,datePeriod,coding\ntype, text,shortText,deduplicationKey was null")
        return null
    }

}
