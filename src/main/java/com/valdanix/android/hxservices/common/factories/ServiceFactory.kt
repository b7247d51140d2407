/*
 * Turns one JSON health object into a Service model, or returns null when the data is incomplete.
 * create reads the common fields and the period straight from the JSON. It builds the diagnosis
 * through FhirR2Utils and gets the source id from the Medicare API. It then hands that source id
 * to the Epic API lookups for the provider, the organization and the other diagnoses. createOld is
 * a deprecated path that builds a Procedure from a resource with a performed date and a
 * notPerformed flag.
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
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Service
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Both builders rely on the api held here for verbosity checks and source-id lookups, and create
 * also uses it for the provider, organization and diagnosis lookups.
 */
class ServiceFactory constructor(var api: Api) {

    private var TAG = "ServiceFactory"


    /**
     * Returns null when the period is absent or any required field is missing. For example, an
     * object with every field and a provider but no organization still yields a Service, while one
     * lacking shortText yields null.
     */
    fun create(obj: JSONObject): HealthObject? {

        //build common
        val utils=FhirR2Utils(api)
        if(api.isVerbose()) {
            Log.d("verbose", "$TAG decoding from HealthObject JSON building diagnostic test create(obj: JSONObject,serverCodeObject:JSONObject)")
            Log.d(TAG, "building diagnostic test")
        }
        var id: String? = if (obj.has(OutputModelConstants.id)) obj.getString(OutputModelConstants.id) else null
        var status: String? = if (obj.has("status")) obj.getString("status") else null
        var resourceType: String? = if (obj.has("resourceType")) obj.getString("resourceType") else null
        // A missing period ends the build here, before any API lookup is made.
        if (!obj.has(OutputModelConstants.period)) {
            return null
        }
        var periodObj = obj.getJSONObject(OutputModelConstants.period)
        var period = DatePeriod()
        // Both bounds start at beginningOfTime, so a period that has a start but no end keeps that
        // default end instead of null.
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        if (periodObj.has(OutputModelConstants.start)) {
            period.start = periodObj.getString(OutputModelConstants.start)
        }
        if (periodObj.has(OutputModelConstants.end)) {
            period.end = periodObj.getString(OutputModelConstants.end)
        }
        var type: String? = if (obj.has("type")) obj.getString("type") else null
        // The source id comes from the Medicare API and is then passed to each Epic API lookup
        // below.
        var sourceId: String = api.getMedicareApi().getSourceId(obj)
        var text: String? = if (obj.has("text")) obj.getString("text") else null
        var shortText: String? = if (obj.has("shortText")) obj.getString("shortText") else null
        if (shortText == null && obj.has("shortText")) {
            shortText = obj.getString("shortText")
        }

        var deduplicationKey: String? = if (obj.has("deduplicationKey")) obj.getString("deduplicationKey") else null

        // Each coding subfield is optional, so a coding object with only a code still gives a
        // non-null Coding with null system and display, and that passes the required-field check.
        var coding: Coding? = null
        if (obj.has("coding")) {
            var codingObj: JSONObject = obj.getJSONObject("coding")
            var code: String? = if (codingObj.has("code")) codingObj.getString("code") else null
            var system: String? = if (codingObj.has("system")) codingObj.getString("system") else null
            var display: String? = if (codingObj.has("display")) codingObj.getString("display") else null
            coding = Coding(system, code, display)
        }


        //specific
        var diagnosis:Diagnosis?=null
        if (obj.has(OutputModelConstants.principalDiagnosis)) {
            var diagObj = obj.getJSONObject(OutputModelConstants.principalDiagnosis)
            diagnosis=utils.createValdanixDiagnosis(diagObj)
        }

        // Both diagnosis keys write to the same variable, and this one is read second, so when
        // both are present the admitting diagnosis is the one kept.
        if (obj.has(OutputModelConstants.admittingDiagnosis)) {
            var diagObj = obj.getJSONObject(OutputModelConstants.admittingDiagnosis)
            diagnosis=utils.createValdanixDiagnosis(diagObj)
        }



        // Provider and organization are looked up separately from the same object, and either may
        // come back null.
        var valdanixProvider: Provider? =  api.getEpicApi().getValdanixProvider(obj, sourceId)
        var valdanixOrganization: Organization? =  api.getEpicApi().getValdanixOrganization(obj, sourceId)
        var valdanixOtherDiagnosis: List<Diagnosis>? = null
        valdanixOtherDiagnosis = api.getEpicApi().getValdanixOtherDiagnosis(obj, sourceId)


        // Either a provider or an organization is enough; all other listed fields must be
        // non-null, while diagnosis and other diagnoses may be null.
        if (id != null && status != null && (valdanixProvider != null || valdanixOrganization != null) && resourceType != null && coding != null && type != null && text != null && shortText != null && deduplicationKey != null) {

            if(api.isVerbose()) {
                Log.d("verbose", "created diagnostic test ")
                Log.d(TAG, "created diagnostic test ")
            }

            // The principal or admitting diagnosis fills the third argument and the fourth is
            // always null. Other diagnoses may also be null.
            return Service(
                id, sourceId, diagnosis, null, valdanixOtherDiagnosis,
                resourceType, text, shortText, period, status, coding,  type, deduplicationKey, valdanixProvider, valdanixOrganization
            )
        }
        return null


    }


    /**
     * Unlike create, the coding code and system are read with getString here, which throws
     * JSONException when the coding object lacks either key.
     */
    @Deprecated(message = "old")
    fun createOld(resourceJson: JSONObject): HealthObject? {
        Log.d("output", "building procedure")
        var id: String? = if (resourceJson.has("id")) resourceJson.getString("id") else null
        var status: String? = if (resourceJson.has("status")) resourceJson.getString("status") else null
        var resourceType: String? = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        var date: String? = null
        // The performed date is passed through trimDateStr before use.
        if (resourceJson.has("performedDateTime")) {
            date = resourceJson.getString("performedDateTime").trimDateStr()
        }
        var type: String? = if (resourceJson.has("type")) resourceJson.getString("type") else null
        var sourceId: String = api.getEpicApi().getSourceId(resourceJson)
        var text: String? = if (resourceJson.has("text")) resourceJson.getString("text") else null
        var shortText: String? = if (resourceJson.has("shortText")) resourceJson.getString("shortText") else null
        var deduplicationKey: String? = if (resourceJson.has("deduplicationKey")) resourceJson.getString("deduplicationKey") else null

        var coding: Coding? = null
        if (resourceJson.has("coding")) {
            var codingObj: JSONObject = resourceJson.getJSONObject("coding")
            var code: String? = codingObj.getString("code")
            var system: String? = codingObj.getString("system")
            coding = Coding(system, code)
        }
        // notPerformed must be present for a Procedure to be built, but either value, true or
        // false, passes the check.
        var notPerformed: Boolean? = if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null


        // A missing performedDateTime falls back to a fixed default date, so the date never blocks
        // creation.
        if (date == null) {
            date = "1930-01-01" //DEFAULT
        }

        if (id != null && status != null && resourceType != null && coding != null && type != null && text != null && shortText != null && deduplicationKey != null && notPerformed != null) {
            if(api.isVerbose()) {
                Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in " + resourceJson)
                Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in " + resourceJson)
            }

            // The last two constructor arguments are always null on this path.
            var procedure: Procedure = Procedure(id, sourceId, resourceType, text, shortText, date, status, coding, type, deduplicationKey, null, null)

            if(api.isVerbose()){
                Log.d("verbose", "$TAG create() created procedure from " + resourceJson)
                Log.d(TAG, " create() created procedure from " + resourceJson)
            }

            return procedure
        }
        return null

    }

}
