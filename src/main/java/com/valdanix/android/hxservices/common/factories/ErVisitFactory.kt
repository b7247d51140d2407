/*
 * Converts a JSON object in the output-model shape into an HxErVisit, and returns null when
 * required fields are missing. create reads identifiers and text fields and builds a DatePeriod
 * from the nested period. FhirR2Utils turns the principal and admitting diagnosis objects into
 * Diagnosis values. The Epic helper, keyed by the Medicare source id, supplies the other
 * diagnoses, the provider and the organization, and each entry of the services array is handed to
 * ServiceFactory. createOld is a deprecated path that builds a Procedure instead.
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
import com.valdanix.android.hxservices.public_models.common.HxErVisit
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

public class ErVisitFactory(var api: Api) {
    private var TAG = "ErVisitFactory"

    fun create(obj:JSONObject): HealthObject? {
        // The utils instance is used below for both diagnosis conversions, so it is created up
        // front from the same Api.
        val utils = FhirR2Utils(api)
        if (api.isVerbose()) {
            Log.d(
                "verbose",
                TAG + " decoding from HealthObject JSON building diagnostic test create(obj: JSONObject,serverCodeObject:JSONObject)"
            )
            Log.d(TAG, "building condition")
        }
        val id = if (obj.has(OutputModelConstants.id)) obj.getString(OutputModelConstants.id) else null
        //don't parse startString or endString - datePeriod built later in function
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        // A missing period returns null before any Epic lookup or service parsing happens.
        val periodO = if (obj.has("period")) obj.getJSONObject("period") else null
        if (periodO == null){
            if (api.isVerbose()) {
                Log.d("verbose", "failed creating period is null"+obj)
                Log.d(TAG, "failed creating diagnostic test period is null"+obj)

            }
            return null
        }
        // Both bounds default to CommonConstants.beginningOfTime; only the start and end keys that
        // are present replace them with trimmed strings.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        if (periodO.has("start")){
            val startStr = periodO.getString("start")
            period.start = startStr.trimDateStr()
        }
        if (periodO.has("end")){
            val endStr = periodO.getString("end")
            period.end = endStr.trimDateStr()
        }
        val type = if (obj.has("type")) obj.getString("type") else null
        // sourceId feeds getValdanixOtherDiagnosis, getValdanixProvider and
        // getValdanixOrganization, so it has to be resolved before all three.
        val sourceId = api.getMedicareApi().getSourceId(obj)
        val valdanixOtherDiagnosis = api.getEpicApi().getValdanixOtherDiagnosis(obj,sourceId)
        //ValdanixDiagnoses
        val text = if (obj.has("text")) obj.getString("text") else null
        val shortText =
            if (obj.has("shortText")) obj.getString("shortText") else null
        val deduplicationKey =
            if (obj.has("deduplicationKey")) obj.getString("deduplicationKey") else null
        // A present diagnosis key must hold a JSON object, because getJSONObject throws
        // JSONException otherwise. An absent key leaves that diagnosis null, which the visit
        // accepts.
        val principalDiagnosis : Diagnosis? = if (obj.has(OutputModelConstants.principalDiagnosis)) {
            val principalDiagnosisO = obj.getJSONObject(OutputModelConstants.principalDiagnosis)
            utils.createValdanixDiagnosis(principalDiagnosisO)
        }else null
        val admittingDiagnosiss = if (obj.has(OutputModelConstants.admittingDiagnosis)) {
            val admittingDiagnosisO = obj.getJSONObject(OutputModelConstants.admittingDiagnosis)
            utils.createValdanixDiagnosis(admittingDiagnosisO)
        }else null

        // services stays null when the key is absent, when the array is empty, or when every entry
        // returns null from ServiceFactory. The list is only created on the first service that
        // parses; for example, an array of three where only the second parses gives a one-element
        // list.
        var services: MutableList<HealthObject>? = null
        if (obj.has("services")){
            val servicesArr = obj.getJSONArray("services")
            val len = servicesArr.length()
            // When len is 0 the range 0..-1 is empty, so the loop body never runs.
            for (i in 0..(len-1)){
                val serviceObj = servicesArr.getJSONObject(i)
                // A fresh ServiceFactory is built for each element, sharing this factory's api.
                val serviceFactory = ServiceFactory(api)
                val service = serviceFactory.create(serviceObj)
                if (service != null) {
                    if (services == null) {
                        services = mutableListOf()
                    }
                    services.add(service)
                }
            }
        }

        // Provider is required here: a null provider rejects the visit below, while a null
        // organization is passed through.
        val provider: Provider? = api.getEpicApi().getValdanixProvider(obj, sourceId)
        val organization: Organization? = api.getEpicApi().getValdanixOrganization(obj, sourceId)
        // The required set is id, provider, resourceType, type, text, shortText and
        // deduplicationKey. Status, the diagnoses, the other diagnoses and services may all be
        // null without rejecting the visit.
        val result: HxErVisit?
        if (id == null || provider == null || resourceType == null
            || type == null || text == null || shortText == null || deduplicationKey == null) {
            return null
        }
        if (api.isVerbose()) {
            Log.d("verbose", "created diagnostic test ")
            Log.d(TAG, "created diagnostic test ")

        }
        // Arguments are positional, so their order must match the HxErVisit constructor, including
        // the three diagnosis slots and the services list.
        result = HxErVisit(
            id,
            deduplicationKey,
            type,

            sourceId,
            text,
            shortText,
            resourceType,
            period,
            provider,
            organization,
            principalDiagnosis,
            admittingDiagnosiss,
            valdanixOtherDiagnosis,
            services
        )

        if (api.isVerbose()) {
            Log.d(
                "verbose",
                TAG + " create() created er visit from " + obj
            )
            Log.d(TAG, " create() created ervisit " + " from " + obj)
        }
        return result
    }


    /**
     * Builds a Procedure from a flat resource, reading performedDateTime as its only date and
     * taking the source id from the Epic helper. Inside coding, code and system are read without
     * has checks, so either one missing throws JSONException.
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
        // notPerformed has no false default, so a missing flag makes the method return null in the
        // check below.
        val notPerformed = if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null

        // Without performedDateTime the date stays at this fixed string; with it, the trimDateStr
        // result replaces it.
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
        // The last two Procedure arguments are always null on this path.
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
