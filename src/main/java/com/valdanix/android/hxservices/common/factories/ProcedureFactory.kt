/*
 * Builds a Procedure from flat JSON fields plus a nested coding object. The provider and location
 * come from lookups on api, and both are required. The source id is the id of the care service
 * held on api, or "Unknown" when there is none. A missing date is replaced by "1930-01-01", so the
 * date alone never makes the result null. Two progress lines are logged under the "output" tag on
 * every call.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class ProcedureFactory(var api: Api) {

    private var TAG = "ProcedureFactory"
    /**
     * Returns null when any of id, status, resourceType, coding, type, text, shortText,
     * deduplicationKey or notPerformed is absent, or when either lookup returns null.
     */
    fun create(
        obj: JSONObject
    ): HealthObject? {

        Log.d("output", "building procedure")

        val recordId = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType =
            if (obj.has("resourceType")) obj.getString("resourceType") else null
        // The date is stored exactly as read. It does not go through trimDateStr.
        var date =
            if (obj.has("date")) {
                obj.getString("date")
            } else {
                null
            }

        val type = if (obj.has("type")) obj.getString("type") else null

        val careService = api.vaApi.careService
        // With no care service set, every procedure built here gets the source "Unknown", and that
        // value also reaches the provider and location lookups.
        val source = careService?.id ?: "Unknown"

        val text = if (obj.has("text")) obj.getString("text") else null
        val shortText = if (obj.has("shortText")) obj.getString("shortText") else null
        val deduplicationKey =
            if (obj.has("deduplicationKey")) obj.getString("deduplicationKey") else null
        // A "coding" object that lacks "code" or "system" throws a JSONException from getString
        // instead of producing a null coding.
        val coding = if (obj.has("coding")) {
            val c = obj.getJSONObject("coding")
            val cod = c.getString("code")
            val cs = c.getString("system")
            Coding(cs, cod)
        } else {
            null
        }

        // getBoolean throws unless the value is a JSON boolean or the string "true" or "false".
        val notPerformed =
            if (obj.has("notPerformed")) obj.getBoolean("notPerformed") else null

        Log.d("output", "creating procedure")
        date = if (date == null) "1930-01-01" else date

        // These checks let the compiler smart-cast the locals to non-null for the Procedure
        // constructor below.
        if (recordId == null || status == null
            || resourceType == null
            || coding == null || type == null
            || text == null || shortText == null || deduplicationKey == null || notPerformed == null
        ) {
            return null
        }

        if (api.isVerbose) {
            Log.d(
                "verbose", "${TAG} error creating procedure one of id," +
                        "status,resourceType,date,coding,type," +
                        "text,shortText,deduplicationKey," +
                        "notPerformed was null in ${obj}"
            )
            Log.d(
                TAG,
                " error creating procedure one of id,status," +
                        "resourceType,date,coding,type,text,shortText,deduplicationKey," +
                        "notPerformed was null in ${obj}"
            )
        }

        // The lookups run only after the field checks pass, so incomplete records never reach
        // them.
        val provider = api.epicApi.getValdanixProvider(obj,source)
        val location = api.epicApi.getValdanixOrganization(obj,source)
        if (provider == null || location == null) {
            return null
        }

        // The arguments are positional. Several are Strings, so a reorder here or in Procedure
        // would compile and still swap values.
        val r_val = Procedure(
            recordId,
            source,
            resourceType,
            text,
            shortText,
            date,
            status,
            coding,
            type,
            deduplicationKey,
            provider,
            location

        )
        if (api.isVerbose) {
            Log.d("verbose", "$TAG create() created procedure from ${obj}")
            Log.d(TAG, " create() created procedure from ${obj}")
        }
        return r_val
    }
}
