/*
 * Builds an Immunization health object from a resource JSON and its server envelope, returning
 * null when a required field is missing. create takes the id, status, resourceType, occurrence
 * date and organization from the resource, and the type and coding from the envelope. It takes the
 * text, shortText, deduplication key and an optional Medline lookup from the envelope's
 * decodedObject. The provider comes from the Epic API, and the care-service id comes from the
 * care-source API in api. All fields are gathered first, then checked one at a time in a fixed
 * order, and the first missing field ends the call.
 */
package com.valdanix.android.hxservices.caresource.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONObject

class ImmunizationBuilder(
    var api: Api,
) {
    private val TAG = "ImmunizationBuilder"

    /**
     * Returns null for a missing required field. It throws for a missing decodedObject, an
     * incomplete medlineLookup or an incomplete organization, because those paths read values
     * without has() guards or with non-null assertions.
     */
    fun create(
        obj: JSONObject,
        serverObject: JSONObject,
    ): HealthObject? {
        if (api.isVerbose()) {
            Log.d("verbose", "building immunization")
            Log.d(
                TAG,
                "building immunization",
            )
        }
        val id = if (obj.has("id")) obj.getString("id") else null
        // This read is unguarded, so without decodedObject it throws JSONException before any
        // check runs.
        val decodedJsonObject: JSONObject = serverObject.getJSONObject("decodedObject")
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType =
            if (obj.has("resourceType")) {
                obj.getString(
                    "resourceType",
                )
            } else {
                null
            }

        // occurrenceDateTime is the only date source. After trimDateStr it becomes both start and
        // end, so a resource without it ends with period null and create returns null.
        var period: DatePeriod? = null
        if (obj.has("occurrenceDateTime")) {
            val strdt = obj.getString("occurrenceDateTime")
            val dt = strdt.trimDateStr()
            period =
                DatePeriod().apply {
                    start = dt
                    end = dt
                }
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    "found date",
                )
                Log.d(
                    TAG,
                    "found date",
                )
            }
        }

        val medlineLookUp: MedlineLookup? =
            if (decodedJsonObject.has("medlineLookup")) {
                val jsonMedlineLookup: JSONObject =
                    decodedJsonObject.getJSONObject(
                        "medlineLookup",
                    )
                val ltype =
                    jsonMedlineLookup.getString(
                        "type",
                    )
                val lurl =
                    jsonMedlineLookup.getString(
                        "url",
                    )
                MedlineLookup(ltype, lurl)
            } else {
                null
            }

        val type =
            if (serverObject.has(
                    "type",
                )
            ) {
                serverObject.getString(
                    "type",
                )
            } else {
                null
            }
        // Reads the care service from the care-source API, and the Unknown fallback keeps the id
        // non-null for the provider lookup and the organization.
        val careServiceId: String = api.getCareSourceApi().careService?.id ?: "Unknown"
        val text =
            if (decodedJsonObject.has(
                    "text",
                )
            ) {
                decodedJsonObject.getString(
                    "text",
                )
            } else {
                null
            }
        val shortText =
            if (decodedJsonObject.has(
                    "shortText",
                )
            ) {
                decodedJsonObject.getString(
                    "shortText",
                )
            } else {
                null
            }

        val deduplicationKey =
            if (decodedJsonObject.has(
                    "deduplicationKey",
                )
            ) {
                decodedJsonObject.getString("deduplicationKey")
            } else {
                null
            }

        // A Coding is built whenever the key exists, even with all three parts missing. Only an
        // absent key leaves it null and stops creation.
        val coding: Coding? =
            if (serverObject.has("coding")) {
                val jsonCoding = serverObject.getJSONObject("coding")
                val code = if (jsonCoding.has("code")) jsonCoding.getString("code") else null
                val system = if (jsonCoding.has("system")) jsonCoding.getString("system") else null
                val display = if (jsonCoding.has("display")) jsonCoding.getString("display") else null

                Coding(system, code, display)
            } else {
                null
            }

        // A null provider does not stop creation here, and Immunization receives the provider as
        // it is.
        val provider: Provider? =
            api.getEpicApi().getEmrProvider(obj, careServiceId)
        if (api.isVerbose()) {
            Log.d(
                "verbose",
                "provider is null $obj",
            )
            Log.d(
                TAG,
                "provider is null $obj",
            )
        }

        // The organization is optional, but when present its name and id are asserted non-null, so
        // an organization missing either one throws NullPointerException. Because this runs before
        // the checks below, the exception occurs even if id or text is also missing.
        var organization: Organization? = null
        if (obj.has("organization")) {
            val jsonOrg = obj.getJSONObject("organization")
            val oName = if (jsonOrg.has("name")) jsonOrg.getString("name") else null
            val oid = if (jsonOrg.has("id")) jsonOrg.getString("id") else null
            organization =
                Organization(
                    OutputModelConstants.organization,
                    oName!!,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    careServiceId,
                    oid!!,
                )
        }

        // Required fields are checked in this order: id, text, shortText, coding, type, period,
        // status, deduplicationKey, resourceType. Only the first missing one is logged, so
        // reordering changes which reason appears in the log but not the null result.
        if (id == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " id is null")
                Log.d(TAG, "provider is null from$obj")
            }
            return null
        } else if (text == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " text is null")
                Log.d(
                    TAG,
                    "provider is null $obj",
                )
            }

            return null
        } else if (shortText == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " shortText is null")
                Log.d(
                    TAG,
                    "provider is null $obj",
                )
            }
            return null
        }
        // This line is logged even when verbose mode is off.
        Log.d("verbose", "checking coding")
        if (coding == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " the coding is null")
                Log.d(
                    TAG,
                    "provider is null $obj",
                )
            }
            return null
        } else if (type == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " type is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (period == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " period is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (status == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " status is null")
                Log.d(
                    TAG,
                    "provider is null $obj",
                )
            }
            return null
        } else if (deduplicationKey == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " deduplicationKey is null")
                Log.d(TAG, "provider is null $obj")
            }
            return null
        } else if (resourceType == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " resourceType is null")
                Log.d(
                    TAG,
                    "provider is null $obj",
                )
            }
            return null
        }

        // provider, organization and medlineLookUp may be null here. Every other argument has been
        // smart-cast to non-null by the checks above.
        val created =
            Immunization(
                id,
                type,
                status,
                careServiceId,
                text,
                period,
                shortText,
                resourceType,
                provider,
                organization,
                coding,
                deduplicationKey,
                medlineLookUp,
            )
        if (api.isVerbose()) {
            Log.d(
                "verbose",
                "created immunization",
            )
            Log.d(TAG, "created immunization")
        }
        return created
    }
}
