/*
 * Turns a JSON object in the output-model shape into a DiagnosticTest, and returns null when the
 * object lacks required fields. create reads flat string fields with has/get guards. It builds a
 * DatePeriod from the nested period object and a Coding from the nested coding object. It then
 * resolves the source id through the Medicare helper and passes that id to the Epic helper to look
 * up provider and organization. Verbose logging is gated by api.isVerbose(). createOld is a
 * deprecated path that builds a Procedure instead, using a single performedDateTime date and a
 * notPerformed flag.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.DiagnosticTest
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * The Api instance supplies the verbosity switch and the Medicare and Epic helpers that both
 * methods call.
 */
public class DiagnosticTestFactory(var api: Api) {
    private var TAG = "DiagnosticTestFactory"

    fun create(obj: JSONObject): HealthObject? {
        val utils = FhirR2Utils(api)
        if (api.isVerbose()) {
            Log.d(
                "verbose",
                TAG + " decoding from HealthObject JSON building diagnostic test create(obj: JSONObject,serverCodeObject:JSONObject)"
            )
            Log.d(TAG, "building diagnostic test")
        }
        // Each optional string field follows the same pattern: a present key is read with
        // getString and an absent key becomes null. The combined null check further down then
        // decides whether anything is built.
        val id = if (obj.has(OutputModelConstants.id)) obj.getString(OutputModelConstants.id) else null
        //don't parse startString or endString - datePeriod built later in function
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        val periodO = if (obj.has("period")) obj.getJSONObject("period") else null
        // A missing period stops parsing at once, before the source id, provider or organization
        // are looked up.
        if (periodO == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "failed creating period is null" + obj)
                Log.d(TAG, "failed creating diagnostic test period is null" + obj)

            }
            return null
        }
        // Both bounds start at CommonConstants.beginningOfTime, so a period object without start
        // or end still yields a fully set DatePeriod. Only keys that are present overwrite a
        // bound, with the trimDateStr result.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        if (periodO.has("start")) {
            val startStr = periodO.getString("start")
            period.start = startStr.trimDateStr()
        }
        if (periodO.has("end")) {
            val endStr = periodO.getString("end")
            period.end = endStr.trimDateStr()
        }
        val type = if (obj.has("type")) obj.getString("type") else null
        // The source id must be resolved first because the provider and organization lookups below
        // take it as an argument.
        val sourceId = api.getMedicareApi().getSourceId(obj)
        val text = if (obj.has("text")) obj.getString("text") else null
        val shortText = if (obj.has("shortText")) obj.getString("shortText") else null
        val deduplicationKey =
            if (obj.has("deduplicationKey")) obj.getString("deduplicationKey") else null
        var coding: Coding? = null
        // Code, system and display are each optional inside the coding object. A present coding
        // object still always yields a non-null Coding, and that is what the required-field check
        // tests.
        if (obj.has("coding")) {
            val codingObj = obj.getJSONObject("coding")
            val code = if (codingObj.has("code")) codingObj.getString("code") else null
            val system = if (codingObj.has("system")) codingObj.getString("system") else null
            val display = if (codingObj.has("display")) codingObj.getString("display") else null
            coding = Coding(system, code, display)
        }
        // A missing isPrincipal defaults to false rather than null, so this field alone never
        // causes rejection.
        val isPrincipal = if (obj.has("isPrincipal")) obj.getBoolean("isPrincipal") else false
        // Provider and organization may come back null; they are passed through as they are and
        // are not part of the required-field check.
        val provider: Provider? = api.getEpicApi().getValdanixProvider(obj, sourceId)
        val organization: Organization? = api.getEpicApi().getValdanixOrganization(obj, sourceId)
        // Any missing id, status, resourceType, coding, type, text, shortText or deduplicationKey
        // makes create return null, and unlike the period case no log line is written.
        val result: DiagnosticTest?

        if (id == null || status == null || resourceType == null || coding == null || type == null || text == null || shortText == null || deduplicationKey == null) {
            return null
        }
        if (api.isVerbose()) {
            Log.d("verbose", "created diagnostic test ")
            Log.d(TAG, "created diagnostic test ")

        }
        // Arguments are positional, so their order must follow the DiagnosticTest constructor.
        // Swapping same-typed strings such as text and shortText would still compile but would
        // mislabel the fields.
        result = DiagnosticTest(
            id,
            sourceId,
            type,
            coding,
            text,
            shortText,
            isPrincipal,
            status,
            resourceType,
            period,
            deduplicationKey,
            provider,
            organization
        )

        if (api.isVerbose()) {
            Log.d(
                "verbose",
                TAG + " create() created diagnostic test edure from " + obj
            )
            Log.d(TAG, " create() created diagnostic test " + " from " + obj)
        }
        return result
    }


    /**
     * Reads performedDateTime as a single trimmed date instead of a period, and takes the source
     * id from the Epic helper rather than the Medicare one. Inside coding, code and system are
     * read without has checks, so getString throws JSONException if either is absent.
     */
    @Deprecated("old")
    public fun createOld(resourceJson: JSONObject): HealthObject? {

        Log.d("output", "building procedure")
        val id = if (resourceJson.has("id")) resourceJson.getString("id") else null
        val status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType =
            if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        val performedDateString =
            if (resourceJson.has("performedDateTime")) {
                val date = resourceJson.getString("performedDateTime")
                date.trimDateStr()
            } else null
        val type = if (resourceJson.has("type")) resourceJson.getString("type") else null


        val sourceId =
            api.getEpicApi().getSourceId(resourceJson)
        val text = if (resourceJson.has("text")) resourceJson.getString("text") else null

        val shortText = if (resourceJson.has("shortText")) resourceJson.getString("shortText") else null

        val deduplicationKey =
            if (resourceJson.has("deduplicationKey")) resourceJson.getString("deduplicationKey") else null

        var coding: Coding? = null
        if (resourceJson.has("coding")){
            val codingObj = resourceJson.getJSONObject("coding")
            val code = codingObj.getString("code")
            val system = codingObj.getString("system")
            coding = Coding(system,code)
        }
        // notPerformed defaults to null rather than false, so a missing flag rejects the whole
        // object in the check below.
        val notPerformed = if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null

        // When performedDateTime is absent, the date falls back to this fixed string rather than
        // beginningOfTime; for example, a resource without performedDateTime gets "1930-01-01".
        var date = "1930-01-01"
        if (performedDateString != null) {
            date = performedDateString
        }

        val result: Procedure?
        if (id == null || status == null || resourceType == null || coding == null || type == null || text == null || shortText == null || deduplicationKey == null || notPerformed == null) {
            return null
        }
        if (api.isVerbose()) {
            Log.d(
                "verbose",
                TAG + " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in " + resourceJson
            )
            Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in "+ resourceJson)
        }
        // The last two constructor arguments are always passed as null on this path.
        result = Procedure(
            id,
            sourceId,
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

        if (api.isVerbose()) {
            Log.d(
                "verbose",
                TAG + " create() created procedure from " + resourceJson
            )
                Log.d(TAG, " create() created procedure from " + resourceJson)
        }
        return result
    }
}
