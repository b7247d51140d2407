/*
 * Builds an OutpatientVisit from a JSON object that holds flat string fields plus a nested period,
 * a principal diagnosis and a services array, and returns null when a required piece is missing.
 * create reads each field with a has/get pair, so a key that is absent becomes null, while a key
 * that is present with the wrong type makes org.json throw a JSONException. Nested work is handed
 * off: each service entry goes to ServiceFactory, the diagnosis goes to FhirR2Utils, and the
 * provider and organization come from lookups on api that are keyed by the record's source id.
 * createOld is deprecated and reads procedure-shaped JSON into a Procedure, not a visit. All of
 * create's logging, but not createOld's, depends on api.isVerbose.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutpatientVisit
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * The api instance is shared by every call, with the utils, the nested ServiceFactory and the
 * provider and organization lookups.
 */
class OutpatientVisitFactory(var api: Api) {

    private var TAG = "OutpatientVisitFactory"

    /**
     * Returns null in these cases: there is no "period"; the principal diagnosis is absent or
     * cannot be resolved; any of id, status, resourceType, type, text, shortText or
     * deduplicationKey is absent; or the provider lookup yields null. The services and the
     * organization may still be null in the result. The services and the lookups run before the
     * required checks, so that work is done even when the result is null.
     */
    fun create(obj: JSONObject): HealthObject? {
        // A fresh FhirR2Utils is built on each call. It is only used for the principal diagnosis.
        val utils = FhirR2Utils(api)
        if (api.isVerbose) {
            Log.d(
                "verbose",
                "${TAG} decoding from HealthObject JSON building " +
                        "outpatientVisit create(obj: JSONObject,serverCodeObject:JSONObject)"
            )
            Log.d(TAG, "building outpatientVisit")
        }
        val id = if (obj.has(OutputModelConstants.id)) {
            obj.getString(OutputModelConstants.id)
        } else null

        val status = if (obj.has("status")) {
            obj.getString("status")
        } else {
            null
        }
        val resourceType = if (obj.has("resourceType")) {
            obj.getString("resourceType")
        } else {
            null
        }

        // The run block returns from create itself, so a visit without a "period" key stops here
        // before any later field is read.
        val period = if (obj.has("period")) {
            obj.getJSONObject("period")
        } else {
            null
        } ?: run {

            if (api.isVerbose) {
                Log.d("verbose", "failed creating period is null"+obj)
                Log.d(TAG, "failed creating outpatientVisit period is null"+obj)
            }

            return null
        }
        // Both bounds start at CommonConstants.beginningOfTime, so a period that lacks one side
        // still yields a full DatePeriod. For example, a period {"start": s} gives start =
        // s.trimDateStr() and leaves end at beginningOfTime.
        var datePeriod = DatePeriod()
        datePeriod.start = CommonConstants.beginningOfTime
        datePeriod.end = CommonConstants.beginningOfTime

        if (period.has("start")) {
            val dateTime = period.getString("start")
            val trimmedDate = dateTime.trimDateStr()
            datePeriod.start = trimmedDate

        }
        if (period.has("end")) {
            val dateTime = period.getString("end")
            val trimmedDate = dateTime.trimDateStr()
            datePeriod.end = trimmedDate
        }

        val type = if (obj.has("type")) {
            obj.getString("type")
        } else {
            null
        }

        // The source id is read once. It is reused for the provider and organization lookups below
        // and stored on the visit.
        val source = api.medicareApi.getSourceId(obj)
        val text = if (obj.has("text")) {
            obj.getString("text")
        } else {
            null
        }

        var shortText = if (obj.has("shortText")) {
            obj.getString("shortText")
        } else {
            null
        }

        if (shortText == null) {
            if (obj.has("shortText")) {
                shortText = obj.getString("shortText")
            }
        }

        val deduplicationKey = if (obj.has("deduplicationKey")) {
            obj.getString("deduplicationKey")
        } else {
            null
        }

        // The list is only allocated when the first service builds. A missing key, an empty array,
        // or an array whose entries all fail therefore gives null, not an empty list. For example,
        // with three entries where the second fails, the list holds the first and third, in order.
        val services: MutableList<HealthObject>? = if (obj.has("services")) {
            var r_val: MutableList<HealthObject>? = null

            val jsonArray = obj.getJSONArray("services")
            val len = jsonArray.length()
            for (x in 0 until len) {
                val obj_serviceObject = jsonArray.getJSONObject(x)
                // A new ServiceFactory is made for each element. Failed entries (null) are dropped
                // silently and do not fail the visit.
                val factory = ServiceFactory(api)
                val fServiceObj = factory.create(obj_serviceObject)
                if (fServiceObj != null) {
                    if (r_val == null) {
                        r_val = ArrayList()
                    }
                    r_val.add(fServiceObj)
                }
            }
            r_val
        } else {
            null
        }
        // The provider is required by the check below. The organization is passed through even
        // when the lookup returns null.
        val serviceProvider = api.epicApi.getValdanixProvider(obj, source)
        val serviceOrganization = api.epicApi.getValdanixOrganization(obj, source)

        if (api.isVerbose) {
            Log.d("verbose", "creating outpatientVisit  from" + obj)
            Log.d(TAG, "creating outpatientVisit  from" + obj)
        }

        var diagObj: JSONObject? = null
        var principalDiagnosis: Diagnosis? = null
        // The principal diagnosis is required: a missing key or a null result from
        // createValdanixDiagnosis both end in a null visit.
        if (obj.has(OutputModelConstants.principalDiagnosis)) {
            diagObj = obj.getJSONObject(OutputModelConstants.principalDiagnosis)
            principalDiagnosis = utils.createValdanixDiagnosis(diagObj)
        }
        principalDiagnosis ?: run {
            return null
        }
        // Once this check passes, Kotlin smart-casts these locals to non-null, and the
        // OutpatientVisit constructor depends on that.
        if (id == null || status == null
            || serviceProvider == null
            || resourceType == null
            || type == null
            || text == null
            || shortText == null
            || deduplicationKey == null
        ) {
            return null
        }

        if (api.isVerbose) {
            Log.d("verbose", "created outpatientVisit ")
            Log.d(TAG, "created outpatientVisit ")
        }

        // The arguments are positional. Reordering them, or reordering OutpatientVisit's
        // parameters, would silently swap same-typed string fields such as text and shortText.
        val r_val = OutpatientVisit(
            id,
            source,
            type,
            principalDiagnosis,
            text,
            shortText,
            status,
            resourceType,
            datePeriod,
            deduplicationKey,
            serviceProvider,
            serviceOrganization,
            services
        )
        if (api.isVerbose) {
            Log.d(
                "verbose",
                "$TAG create() created outpatient visit from ${obj}"
            )
            Log.d(TAG, " create() created outpatient visit  from ${obj}")
        }
        return r_val
    }

    /**
     * Returns a Procedure, not an OutpatientVisit. The two trailing nulls sit where
     * ProcedureFactory passes the provider and location. Its first log line is written whether or
     * not verbose mode is on.
     */
    @Deprecated("old")
    fun createOld(resourceJson: JSONObject): HealthObject? {

        Log.d("output", "building procedure")
        val id = if (resourceJson.has("id")) resourceJson.getString("id") else null
        val status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType =
            if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        var date =
            if (resourceJson.has("performedDataTime")) {
                val dateStr = resourceJson.getString("performedDateTime")
                val dateTime = dateStr.trimDateStr()
                dateTime
            } else {
                null
            }

        val type = if (resourceJson.has("type")) resourceJson.getString("type") else null
        val source = api.epicApi.getSourceId(resourceJson)

        val text = if (resourceJson.has("text")) resourceJson.getString("text") else null
        val shortText =
            if (resourceJson.has("shortText")) resourceJson.getString("shortText") else null
        val deduplicationKey =
            if (resourceJson.has("deduplicationKey")) resourceJson.getString(
                "deduplicationKey"
            ) else null
        // Both "code" and "system" must be present inside "coding". getString throws a
        // JSONException instead of returning null, so a partial coding aborts the call.
        val coding = if (resourceJson.has("coding")) {
            val c = resourceJson.getJSONObject("coding")
            val cod = c.getString("code")
            val cs = c.getString("system")
            Coding(cs, cod)
        } else {
            null
        }

        // org.json's getBoolean accepts a JSON boolean or the strings "true" and "false". Any
        // other value throws. The field must be present for the record to be built.
        val notPerformed =
            if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null
        // just setting a default date
        date = if (date == null) "1930-01-01" else date!!

        if (id == null || status == null
            || resourceType == null
            || coding == null || type == null
            || text == null || shortText == null || deduplicationKey == null || notPerformed == null
        ) {
            return null
        }

        if (api.isVerbose) {
            Log.d(
                "verbose",
                "${TAG} error creating procedure one of id,status,resourceType,date,coding,type,text,shortText," +
                        "deduplicationKey,notPerformed was null in ${resourceJson}"
            )
            Log.d(
                TAG,
                " error creating procedure one of id,status," +
                        "resourceType,date,coding,type,text,shortText," +
                        "deduplicationKey,notPerformed was null in ${resourceJson}"
            )
        }

        val r_val = Procedure(
            id,
            source,
            resourceType,
            text,
            shortText,
            date,
            status,
            coding,
            type,
            deduplicationKey,
            null,
            null

        )
        if (api.isVerbose) {
            Log.d(
                "verbose",
                "$TAG create() created procedure from ${resourceJson}"
            )
            Log.d(TAG, " create() created procedure from ${resourceJson}")
        }
        return r_val
    }
}
