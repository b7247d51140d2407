/*
 * Turns JSON into Procedure health objects. create reads the id, sequence, type, coding and
 * decodedObject texts from serverObject. It takes status, resourceType, the billable period and
 * the source id from resourceJson, and passes npis with serverObject to FhirR2Utils to build the
 * provider and organization. Each missing required value ends in a null return, logged when the
 * api is verbose. createOld reads every field from one resource JSON, takes its source id from
 * epicApi, and leaves provider and organization null.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.trimDateStr

import org.json.JSONObject

internal class ProcedureFactory(api : Api) {
    private var TAG = "ProcedureFactory"
    /**
     * The shared Api supplies the verbose flag and both source-id lookups, and it is handed to
     * FhirR2Utils on every create call.
     */
    var api : Api = api

    /**
     * Create a procedure from output_model
     */
    fun create(npis : JSONObject,resourceJson : JSONObject,serverObject: JSONObject): HealthObject? {
        val fhirutils = FhirR2Utils(api)

        Log.d("output","building procedure")
        val id                  = if (serverObject.has(OutputModelConstants.id)) serverObject.getString(OutputModelConstants.id) else null
        // A record without a sequence is rejected before any other field is read.
        if (!serverObject.has("sequence")) {
            if (api.isVerbose()) {
                Log.d("verbose","$TAG no sequence number create() for id=$id")
                Log.d(TAG,"no sequence number aborting create() for id=$id")
            }
            return null
        }
        val sequence            = serverObject.getInt("sequence")
        val status              = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType        = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        // Both ends start at CommonConstants.beginningOfTime, so start is never null when it is
        // later passed with !! as the procedure date.
        var datePeriod          = DatePeriod()
        datePeriod.start        = CommonConstants.beginningOfTime
        datePeriod.end          = CommonConstants.beginningOfTime
        val billablePeriod      = fhirutils.getBillablePeriod(resourceJson)
        // A missing billable period aborts creation. A period that lacks start or end only keeps
        // the defaults.
        if (billablePeriod == null) return null
        // Only start reaches the Procedure, trimmed by trimDateStr. The end value is parsed but
        // not stored on the result.
        if (billablePeriod!!.has("start")) datePeriod.start = billablePeriod.getString("start").trimDateStr()
        // we default start to spec beginning of time if not passed in
        datePeriod.end          = CommonConstants.beginningOfTime
        if (billablePeriod!!.has("end")) datePeriod.end = billablePeriod.getString("end").trimDateStr()
        // we default end to spec beginning of time if not passed in
        val type                = if (serverObject.has("type")) serverObject.getString("type") else null
        // Also rejects a missing type, because null never equals the procedure constant. This
        // check runs after the billable-period check, so a non-procedure with no period returns
        // null at that earlier step.
        if (type != OutputModelConstants.procedure) {
            if (api.isVerbose()) {
                Log.d("verbose","$TAG type was not a procedure ")
                Log.d(TAG," type was not a procedure")
            }
            return null
        }
        // The source id comes from the Medicare api in this path, while createOld uses the Epic
        // api.
        val sourceId            = this.api.medicareApi.getSourceId(resourceJson)
        // Unlike the other fields, decodedObject is fetched with getJSONObject, which throws
        // JSONException when the key is absent, so its absence propagates as an exception instead
        // of giving null.
        val decodeObj           = serverObject.getJSONObject("decodedObject")
        val text                = if (decodeObj.has("text")) decodeObj.getString("text") else null
        val shortText           = if (decodeObj.has("shortText")) decodeObj.getString("shortText") else null
        val dedupKey            = if (decodeObj.has("deduplicationKey")) decodeObj.getString("deduplicationKey") else null
        var coding : Coding ?   = null
        // When coding is present, both code and system must exist inside it, or getString throws.
        if (serverObject.has("coding")) {
            val code    = serverObject.getJSONObject("coding")
            val codeStr = code.getString("code")
            val system  = code.getString("system")
            coding      = Coding(system = system, code = codeStr)
        }
        // After this check the compiler smart-casts every tested value to non-null, so they can go
        // straight into the constructor.
        if (id == null || status == null || resourceType == null || coding == null ||
            type == null || text == null || shortText == null || dedupKey == null) {
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
                Log.d(
                    TAG,
                    " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
            }
            return null
        }
        if (id == "carrier--23756753417_loc_codeable_seq_1") {
            Log.d(TAG,"stop")
        }
        // Provider and organization are built only after validation passes, so rejected records
        // never call into FhirR2Utils for them.
        val provider                = fhirutils.buildProviderFrom(npis,serverObject,sourceId)
        val organization            = fhirutils.createOrganizationFrom(npis,serverObject,sourceId)
        val procedure               = Procedure(
            id              = id,
            sourceId        = sourceId,
            resourceType    = resourceType,
            text            = text,
            shortText       = shortText,
            date            = datePeriod.start!!,
            status          = status,
            coding          = coding,
            type            = type,
            deduplicationKey = dedupKey,
            provider        = provider,
            organization    = organization
        )
        if (api.isVerbose()) {
            Log.d("verbose","$TAG create() created procedure from $resourceJson")
            Log.d(TAG," create() created procedure from $resourceJson")
        }
        return procedure
    }

    @Deprecated(
        message = "old"
    )
    /**
     * Reads every field from the one resource JSON, with no server object or npis involved.
     */
    fun createOld(resourceJson : JSONObject): HealthObject? {
        Log.d("output","building procedure")
        val id                      = if (resourceJson.has("id")) resourceJson.getString("id") else null
        val status                  = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType            = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        val date                    = if (resourceJson.has("performedDateTime")) resourceJson.getString("performedDateTime").trimDateStr() else null
        val type                    = if (resourceJson.has("type")) resourceJson.getString("type") else null
        val sourceId                = api.epicApi.getSourceId(resourceJson)
        val text                    = if (resourceJson.has("text")) resourceJson.getString("text") else null
        val shortText               = if (resourceJson.has("shortText")) resourceJson.getString("shortText") else null
        val dedupKey                = if (resourceJson.has("deduplicationKey")) resourceJson.getString("deduplicationKey") else null
        var coding : Coding ?       = null
        if (resourceJson.has("coding")) {
            val code    = resourceJson.getJSONObject("coding")
            val codeStr = code.getString("code")
            val system  = code.getString("system")
            coding      = Coding(system = system, code = codeStr)
        }
        // notPerformed is required to pass validation, but its value is not stored on the
        // Procedure.
        val notPerformed            = if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null
        // A missing performedDateTime falls back to a fixed date, so the date alone never causes
        // rejection. For example, a record without performedDateTime gets the date 1930-01-01.
        val dateFix                 = date ?: "1930-01-01"
        if (id == null || status == null || resourceType == null || coding == null ||
            type == null || text == null || shortText == null || dedupKey == null || notPerformed == null) {
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
                Log.d(
                    TAG,
                    " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
            }
            return null
        }
        // This path always leaves provider and organization null because no npis data is
        // available.
        val procedure               = Procedure(
            id              = id,
            sourceId        = sourceId,
            resourceType    = resourceType,
            text            = text,
            shortText       = shortText,
            date            = dateFix,
            status          = status,
            coding          = coding,
            type            = type,
            deduplicationKey = dedupKey,
            provider        = null,
            organization    = null
        )
        if (api.isVerbose()) {
            Log.d("verbose","$TAG create() created procedure from $resourceJson")
            Log.d(TAG," create() created procedure from $resourceJson")
        }
        return procedure
    }
}
