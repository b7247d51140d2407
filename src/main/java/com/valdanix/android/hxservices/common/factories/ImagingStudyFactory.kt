/*
 * Turns a flat JSON object into an ImagingStudy through create(), or into a Procedure through the
 * older createOld(). Each method reads every key it needs into a nullable local, resolves the
 * source id and, in create(), the provider and organization through the Api's sub-APIs. It then
 * builds the model only when all required fields are non-null, and returns null otherwise.
 * create() rejects input without a period object before any lookups run, and decodes the optional
 * principal diagnosis through FhirR2Utils.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.ImagingStudy
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * The Api is the only state held. Both methods read isVerbose and the medicareApi or epicApi
 * sub-APIs from it on every call.
 */
internal class ImagingStudyFactory(var api: Api) {
    private var TAG = "ImagingStudyFactory"

    fun create(obj: JSONObject): HealthObject? {

        // A new FhirR2Utils is built on each call, before the period check. It is used only to
        // decode the principal diagnosis.
        val utils = FhirR2Utils(api)
        if (api.isVerbose)
        {
            Log.d("verbose", "$TAG decoding from HealthObject JSON " +
                    "building diagnostic test " +
                    "create(obj: JSONObject,serverCodeObject:JSONObject)")
            Log.d(TAG, "building condition")
        }
        // Each value is read only after has() confirms the key, so an absent key gives null
        // instead of the JSONException that getString throws for a missing key.
        val id = if (obj.has(OutputModelConstants.id)) { obj.getString(OutputModelConstants.id) } else {null}
        val status = if (obj.has("status")) { obj.getString("status") } else {null}
        val resourceType = if (obj.has("resourceType")) { obj.getString("resourceType") } else {null}
        val periodObj = if (obj.has("period")) { obj.getJSONObject("period")} else {null}
        // A missing period is the only case that ends create() early. In that case the sourceId,
        // provider and organization lookups below never run.
        if ( periodObj == null)
        {
            if (api.isVerbose)
            {
                Log.d("verbose", "failed creating period is null" + obj)
                Log.d(TAG, "failed creating diagnostic test " +
                        "period is null" + obj)
            }
            return null
        }
        // Both ends start at CommonConstants.beginningOfTime, so a period with only some keys
        // still yields a full DatePeriod. For example, a period holding only start gets a trimmed
        // start and keeps the default end.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        if (periodObj.has("start"))
        {
            val start = periodObj.getString("start")
            // The start is stored in the form produced by trimDateStr, not as the raw string.
            period.start = start.trimDateStr()
        }
        if (periodObj.has("end"))
        {
            val end = periodObj.getString("end")
            period.end = end.trimDateStr()
        }
        val type = if (obj.has("type")) { obj.getString("type") } else {null}
        // The source id comes from medicareApi. That id is then handed to the epicApi provider and
        // organization lookups below.
        val sourceId = api.medicareApi.getSourceId(obj)
        val text = if (obj.has("text")) obj.getString("text") else null
        var shortText = if (obj.has("shortText")) { obj.getString("shortText") } else {null}
        if (shortText == null && obj.has("shortText"))
        {
            shortText = obj.getString("shortText")
        }
        val deduplicationKey = if (obj.has("deduplicationKey")) { obj.getString("deduplicationKey") } else {null}
        // A Coding is built from whichever of code, system and display are present. A coding
        // object with none of them still gives a non-null Coding, which passes the required-field
        // check.
        val coding = if (obj.has("coding")) {
            val codingObj = obj.getJSONObject("coding")
            val code = if (codingObj.has("code")) codingObj.getString("code") else null
            val system = if (codingObj.has("system")) codingObj.getString("system") else null
            val display = if (codingObj.has("display")) codingObj.getString("display") else null
            Coding(system, code, display)
        } else {
            null
        }
        // Diagnosis is optional.
        val diagnosis = if (obj.has(OutputModelConstants.principalDiagnosis)) {
            // The object under principalDiagnosis is decoded by FhirR2Utils. Its result is not
            // part of the required-field check, so a null diagnosis does not block the study.
            val diagnosisObj = obj.getJSONObject(OutputModelConstants.principalDiagnosis)
            utils.createValdanixDiagnosis(diagnosisObj)
        } else {
            null
        }

        // Provider and organization are looked up before the completeness check, so these calls
        // run even when the study is then rejected.
        val valdanixProvider = api.epicApi.getValdanixProvider(obj,sourceId)
        val valdanixOrganization = api.epicApi.getValdanixOrganization(obj,sourceId)
        if (api.isVerbose)
        {
            Log.d("verbose", "creating diagnostic test  from" + obj)
            Log.d(TAG, "creating diagnostic test  from" + obj)
        }
        // Eight fields are required: id, status, resourceType, coding, type, text, shortText and
        // deduplicationKey. If any one is null the method returns null without logging which one.
        // Diagnosis, provider and organization are not checked.
        if (id != null && status != null && resourceType != null && coding != null && type != null && text != null && shortText != null && deduplicationKey != null)
        {
            if (api.isVerbose)
            {
                Log.d("verbose", "created diagnostic test ")
                Log.d(TAG, "created diagnostic test ")
            }
            // Arguments follow the ImagingStudy constructor order: sourceId comes second, and the
            // period built above goes after resourceType.
            val study = ImagingStudy(id, sourceId,type,coding,diagnosis,text, shortText,status,resourceType, period, deduplicationKey,valdanixProvider, valdanixOrganization)
            if (api.isVerbose)
            {
                Log.d("verbose", "$TAG create() created imagingstudy test from " + obj)
                Log.d(TAG, " create() created imagingstudy test from " + obj)
            }
            return study
        }
        return null
    }

    /**
     * Builds a Procedure rather than an ImagingStudy. It reads the source id through epicApi,
     * needs notPerformed to be present, passes no provider or organization, and falls back to a
     * fixed date when performedDateTime is missing.
     */
    @Deprecated("old")
    fun createOld( resourceJson: JSONObject): HealthObject? {

        Log.d("output", "building procedure")
        val id = if (resourceJson.has("id")) {
            resourceJson.getString("id")
        } else {
            null
        }
        val status = if (resourceJson.has("status")) {
            resourceJson.getString("status")
        } else {
            null
        }
        val resourceType = if (resourceJson.has("resourceType")) {
            resourceJson.getString("resourceType")
        } else {
            null
        }

        // performedDateTime is optional. When it is absent, date below takes a fixed fallback
        // string, so a missing date never blocks creation.
        val performedDate = if (resourceJson.has("performedDateTime")) {
            val performedDateTime = resourceJson.getString("performedDateTime") as String
            performedDateTime.trimDateStr()
        } else {
            null
        }
        val type = if (resourceJson.has("type")) {
            resourceJson.getString("type")
        } else {
            null
        }
        val sourceId = api.epicApi.getSourceId(resourceJson)
        val text = if (resourceJson.has("text")) {
            resourceJson.getString("text") as String
        } else {
            null
        }
        val shortText = if (resourceJson.has("shortText")) {
            resourceJson.getString("shortText") as String
        } else {
            null
        }
        val deduplicationKey = if (resourceJson.has("deduplicationKey")) {
            resourceJson.getString("deduplicationKey") as String
        } else {
            null
        }
        // Unlike create(), this reads code and system without has() checks. A coding object
        // missing either one throws JSONException out of the method instead of returning null.
        val coding = if (resourceJson.has("coding")) {
            val codingObj = resourceJson.getJSONObject("coding")
            val code = codingObj.getString("code")
            val system = codingObj.getString("system")
            Coding(system, code)
        } else {
            null
        }
        // notPerformed is only checked for presence. Its true or false value is never passed to
        // the Procedure.
        val notPerformed = if (resourceJson.has("notPerformed")) {
            resourceJson.getBoolean("notPerformed")
        } else {
            null
        }
        val date = performedDate ?: "1930-01-01"
        // Nine fields must be non-null: the eight that create() requires plus notPerformed. The
        // date cannot be null here because of the fallback above.
        if (id != null && status != null && resourceType != null && coding != null && type != null && text != null && shortText != null && deduplicationKey != null && notPerformed != null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG error creating procedure one of id,status,resourceType,date," + "coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
                Log.d(
                    TAG,
                    " error creating procedure one of id,status,resourceType,date," + "coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
            }
            // The last two constructor arguments are passed as null, since this method does no
            // provider or organization lookup.
            val procedure = Procedure(id,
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
                null)
            if (api.isVerbose) {
                Log.d("verbose", "$TAG create() created procedure from $resourceJson")
                Log.d(TAG, " create() created procedure from $resourceJson")
            }
            return procedure
        }
        return null
    }

}
