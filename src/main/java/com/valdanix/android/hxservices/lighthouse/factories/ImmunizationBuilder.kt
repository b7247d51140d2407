/*
 * Turns one immunization record into an Immunization HealthObject, or into null when the record
 * lacks a required value. create reads from two JSON inputs. obj gives the id, status,
 * resourceType, date and provider data. serverObject gives type and coding, plus a nested
 * decodedObject that holds text, shortText, deduplicationKey and an optional medlineLookup. Every
 * value is read first and validated afterwards, so a null result means the record was skipped,
 * while a type mismatch or a missing decodedObject throws JSONException. The only inputs that come
 * from outside the JSON are the care service id from api.vaApi and the provider from
 * api.epicApi.getEmrProvider.
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONException
import org.json.JSONObject

class ImmunizationBuilder {
    private val TAG = "ImmunizationBuilder"
    /**
     * Shared access point for the verbose flag, the care service and the provider lookup, all of
     * which create reads on every call.
     */
    var api: Api

    constructor(api: Api) {
        this.api = api
    }

    /**
     * Returns null unless provider, id, text, shortText, coding, type, period, status,
     * deduplicationKey and resourceType are all present, and medlineLookup is the only parsed
     * value allowed to stay null.
     */
    @Throws(JSONException::class)
    fun create(obj: JSONObject, serverObject: JSONObject): HealthObject? {
        if (api.isVerbose) {
            Log.d("verbose", "building immunization")
            Log.d(TAG, "building immunization")
        }
        val id = if (obj.has("id")) obj.getString("id") else null
        // getJSONObject throws JSONException when decodedObject is absent, so that case fails the
        // call instead of returning null.
        val decodedObject = serverObject.getJSONObject("decodedObject")
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        var period: DatePeriod? = null
        // A single date becomes a zero-length period: if trimDateStr yields X, then start = X and
        // end = X; without "date" the period stays null and the record is rejected later.
        if (obj.has("date")) {
            val date = obj.getString("date")
            val trimmedDate = date.trimDateStr()
            if (api.isVerbose) {
                Log.d("verbose", "found date")
                Log.d(TAG, "found date")
            }
            period = DatePeriod()
            period.start = trimmedDate
            period.end = trimmedDate
        }
        // medlineLookup is optional, but once it is present both "type" and "url" must exist,
        // otherwise getString throws.
        val medlineLookup: MedlineLookup? = if (decodedObject.has("medlineLookup")) {
            val lookup = decodedObject.getJSONObject("medlineLookup")
            val type = lookup.getString("type")
            val url = lookup.getString("url")
            MedlineLookup(type, url)
        } else {
            null
        }
        val type = if (serverObject.has("type")) serverObject.getString("type") else null

        if (obj.has("wasNotGiven")) {
            obj.getBoolean("wasNotGiven")
        }
        if (obj.has("reported")) {
            obj.getBoolean("reported")
        }
        // Falls back to the literal "Unknown" when no care service is set, and that same id is
        // passed to the provider lookup and stored on the Immunization.
        val careService = api.vaApi.careService
        val careserviceId = if (careService != null) {
            careService.id
        } else {
            "Unknown"
        }
        val text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText =
            if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val deduplication_key =
            if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null
        var coding: Coding? = null
        // A Coding is built whenever the "coding" object exists, even if code, system and display
        // are all absent, so the later null check rejects only a missing object, not an empty one.
        if (serverObject.has("coding")) {
            val codingObj = serverObject.getJSONObject("coding")
            var code: String? = null
            var system: String? = null
            var display: String? = null
            if (codingObj.has("code")) {
                code = codingObj.getString("code")
            }
            if (codingObj.has("system")) {
                system = codingObj.getString("system")
            }
            if (codingObj.has("display")) {
                display = codingObj.getString("display")
            }
            coding = Coding(system, code, display)
        }
        // The provider is resolved from the raw record together with the care service id, and it
        // is the first required value checked below.
        val provider = api.epicApi.getEmrProvider(obj, careserviceId)
        if (api.isVerbose) {
            Log.d("verbose", "provider is null " + obj)
            Log.d(TAG, "provider is null " + obj)
        }
        // The checks run in a fixed order and return at the first missing value, so only that
        // first gap is logged; for example, a record missing both id and text is reported only for
        // id.
        if (provider == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG provider is null")
                Log.d(TAG, "provider is null from$obj")
            }
            return null
        } else if (id == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG id is null")
                Log.d(TAG, "provider is null from$obj")
            }
            return null
        } else if (text == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG text is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (shortText == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG shortText is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else {}
        Log.d("verbose", "checking coding")
        if (coding == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG the coding is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (type == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG type is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (period == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG period is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (status == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG status is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (deduplication_key == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG deduplicationKey is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (resourceType == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG resourceType is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else {
        }
        // Arguments are positional, so reordering them silently swaps fields; the tenth slot is
        // passed as null.
        val imm: HealthObject = Immunization(
            id,
            type,
            status,
            careserviceId,
            text,
            period,
            shortText,
            resourceType,
            provider,
            null,
            coding, deduplication_key, medlineLookup
        )
        if (api.isVerbose) {
            Log.d("verbose", "created immunization")
            Log.d(TAG, "created immunization")
        }
        return imm
    }
}
