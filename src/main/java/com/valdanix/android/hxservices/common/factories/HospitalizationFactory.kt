/*
 * Turns one JSON record into a Hospitalization health object, or returns null when required values
 * are missing. create follows the same path as the home health and hospice factory: plain string
 * fields, then a DatePeriod from the nested period object. A source id is resolved and fed to the
 * provider, organization and other-diagnosis lookups, optional principal and admitting diagnoses
 * are decoded through the shared FhirR2Utils, and services are built one by one through
 * ServiceFactory. Its required set differs: the provider must resolve, while the services list may
 * stay null. The deprecated createOld builds a Procedure from a procedure-shaped record instead.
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
import com.valdanix.android.hxservices.public_models.common.Hospitalization
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class HospitalizationFactory(var api: Api) {
    companion object {
        @JvmField
        val TAG = "Hospitalization"
    }
    /**
     * Built once per factory from the same api and reused by every create call on this instance.
     */
    private val utils = FhirR2Utils(api)
    fun create(
        obj: JSONObject
    ): HealthObject? {
        if(api.isVerbose) {
            Log.d(
                "verbose","$TAG decoding from HealthObject JSON building diagnostic test " +
                    "create(obj: JSONObject,serverCodeObject:JSONObject)"
            )
            Log.d(TAG,"building condition")
        }
        val id:String? = if(obj.has(com.valdanix.android.hxservices.public_models.common.OutputModelConstants.id)) obj.getString(com.valdanix.android.hxservices.public_models.common.OutputModelConstants.id) else null
        val status:String? = if(obj.has("status")) obj.getString("status") else null
        val resourceType:String? = if(obj.has("resourceType")) obj.getString("resourceType") else null
        // getJSONObject throws JSONException if "period" holds something other than an object;
        // only an absent key leads to the null return below.
        val periodJson:JSONObject? = if(obj.has("period"))obj.getJSONObject("period") else null
        if(periodJson==null)
        {
            if(api.isVerbose) {
                Log.d("verbose","failed creating period is null $obj")
                Log.d(TAG,"failed creating diagnostic test period is null $obj")
            }
            return null
        }
        // Both ends default to CommonConstants.beginningOfTime and are replaced only by keys that
        // exist. For {"end": e}, the end becomes e passed through trimDateStr and the start stays
        // at beginningOfTime.
        var period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        if(periodJson.has("start")){
            val startStr =  periodJson.getString("start")
            period.start = startStr.trimDateStr()
        }
        if(periodJson.has("end")){
            val endStr = periodJson.getString("end")
            period.end = endStr.trimDateStr()
        }
        val type:String? = if(obj.has("type")) obj.getString("type") else null
        // The source id must exist before the provider, organization and other-diagnosis lookups,
        // which all take it as input.
        val sourceId = api.medicareApi.getSourceId(obj)
        val text:String? = if(obj.has("text")) obj.getString("text") else null
        var shortText:String? = if(obj.has("shortText")) obj.getString("shortText") else null
        if(shortText==null && obj.has("shortText"))
        {
            shortText = obj.getString("shortText")
        }
        val deduplicationKey:String? = if(obj.has("deduplicationKey"))obj.getString("deduplicationKey") else null
        val valdanixProvider = api.epicApi.getValdanixProvider(obj,sourceId)
        val valdanixOrganization = api.epicApi.getValdanixOrganization(obj,sourceId)
        val diagnosis: Diagnosis? = if (obj.has(com.valdanix.android.hxservices.public_models.common.OutputModelConstants.principalDiagnosis)) {
            val principalJson = obj.getJSONObject(com.valdanix.android.hxservices.public_models.common.OutputModelConstants.principalDiagnosis)
            utils.createValdanixDiagnosis(principalJson)
        } else null
        // The admitting diagnosis is decoded the same way as the principal one; either may be
        // absent and the record is still accepted.
        val admittingDiagnosis: Diagnosis? = if (obj.has(com.valdanix.android.hxservices.public_models.common.OutputModelConstants.admittingDiagnosis)) {
            val admittingJson = obj.getJSONObject(com.valdanix.android.hxservices.public_models.common.OutputModelConstants.admittingDiagnosis)
            utils.createValdanixDiagnosis(admittingJson)
        } else null

        // Other diagnoses come from the epicApi helper rather than FhirR2Utils and are keyed by
        // the source id resolved above.
        val valdanixOtherDiagnosis = api.epicApi.getValdanixOtherDiagnosis(obj,sourceId)
        // A missing "services" key, an empty array, or an array whose entries ServiceFactory
        // rejects every time all leave services null. Unlike the hospice factory, that does not
        // reject the record: the null list is passed to Hospitalization as is.
        val services:MutableList<HealthObject>? = if (obj!!.has("services")) {
            val servicesJson = obj.getJSONArray("services")
            var serviceList:MutableList<HealthObject>? = null
            for (v in 0 until servicesJson.length()) {
                val service = servicesJson.getJSONObject(v)
                val serviceFactory = ServiceFactory(api)
                val theService = serviceFactory.create(service)
                if (theService != null) {
                    if(serviceList==null)
                    {
                        serviceList = mutableListOf()
                    }
                    serviceList.add(theService)
                }
            }
            serviceList
        } else null

        // The provider is required here, so a record whose provider lookup returns null is dropped
        // even when every string field is present; organization, diagnoses and services may all be
        // null.
        if (id == null || status == null ||
            resourceType == null || type == null || text==null
            || shortText==null || deduplicationKey==null || valdanixProvider==null) {
            return null
        }
        if(api.isVerbose) {
            Log.d("verbose","created diagnostic test ")
            Log.d(TAG,"created diagnostic test ")
        }
        // The positional order differs from the order in which the values are built above
        // (sourceId comes after the two diagnoses), so any change to either side must be matched
        // against the Hospitalization constructor.
        return Hospitalization(id, text, shortText, diagnosis, admittingDiagnosis, sourceId, status, resourceType, period
        ,valdanixProvider,valdanixOrganization,type,valdanixOtherDiagnosis,services,deduplicationKey)
    }
    /**
     * Reads a procedure-shaped record (performedDateTime, coding, notPerformed) and returns a
     * Procedure, not a Hospitalization; create does not call it.
     */
    @Deprecated("old")
    fun createOld(resourceJson: JSONObject): HealthObject? {

        Log.d("output","building procedure")
        val id:String? = if(resourceJson.has("id")) resourceJson.getString("id") else null
        val status:String? = if(resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType:String? = if(resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        var performedDate:String? = if(resourceJson.has("performedDateTime")) resourceJson.getString("performedDateTime") else null
        if(performedDate!=null) {
            performedDate = performedDate.trimDateStr()
        }
        val type:String? = if(resourceJson.has("type")) resourceJson.getString("type") else null
        // This path takes the source id from epicApi, whereas create uses medicareApi.
        val sourceId = api.epicApi.getSourceId(resourceJson)
        val text:String? = if(resourceJson.has("text")) resourceJson.getString("text") else null
        val shortText:String? = if(resourceJson.has("shortText")) resourceJson.getString("shortText") else null
        val deduplicationKey:String? = if(resourceJson.has("deduplicationKey"))resourceJson.getString("deduplicationKey") else null
        // Inside "coding", both "code" and "system" are read with getString, so a coding object
        // missing either one throws rather than returning null.
        val coding: Coding? = if(resourceJson.has("coding")) {
            val codingJson = resourceJson.getJSONObject("coding")
            val code = codingJson.getString("code")
            val system = codingJson.getString("system")
            Coding(system,code)
        } else null
        // notPerformed only has to be present for the record to pass; getBoolean throws if the
        // value cannot be read as a boolean.
        val notPerformed: Boolean? = if(resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null
        // A missing performedDateTime falls back to a fixed date string, so date is always
        // non-null and is not part of the required check.
        val date:String = if(performedDate==null) "1930-01-01" else performedDate
        if(id==null || status==null || resourceType==null || coding==null || type==null || text==null
            || shortText==null || deduplicationKey==null
            ||notPerformed == null){
            return null
        }
        if(api.isVerbose) {
            Log.d(
                "verbose","$TAG error creating procedure one of id,status,resourceType,date," +
                    "coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
            )
            Log.d(
                TAG,
                " error creating procedure one of id,status,resourceType,date," +
                    "coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
            )
        }
        // The two trailing arguments are always null in this path.
        val procedure = Procedure(id, sourceId,resourceType, text, shortText, date, status, coding, type, deduplicationKey, null, null)
        if(api.isVerbose) {
            Log.d("verbose","$TAG create() created procedure from $resourceJson")
            Log.d(TAG," create() created procedure from  $resourceJson.")
        }
        return procedure
    }

}
