/*
 * Turns one JSON record into a HomeHealthHospice health object, or returns null when the record
 * lacks what the model needs. create reads plain string fields straight from the JSON and builds a
 * DatePeriod from the nested period object. It resolves the source id first and passes it to the
 * provider and organization lookups, decodes an optional principal diagnosis through FhirR2Utils,
 * and hands each entry of the services array to ServiceFactory. Required values are checked only
 * after every lookup has run, so the lookups also run for records that end up rejected. createOld
 * is a separate, deprecated path that builds a Procedure from a differently shaped record.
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
import com.valdanix.android.hxservices.public_models.common.HomeHealthHospice
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * The api is passed on to every helper the factory builds (FhirR2Utils, ServiceFactory), and its
 * isVerbose flag gates all the debug logging except the first line of createOld.
 */
class HomeHealthHospiceFactory(var api: Api) {
    private var TAG = "HomeHealthHospiceFactory"
    fun create(
        obj: JSONObject
    ): HealthObject? {
        // A new FhirR2Utils is built on every call and is used only to decode the principal
        // diagnosis.
        val utils = FhirR2Utils(api)
        if(api.isVerbose) {
            Log.d("verbose","$TAG decoding from HealthObject JSON building hhh test " +
                    "create(obj: JSONObject,serverCodeObject:JSONObject)")
            Log.d(TAG,"building condition")
        }
        val id:String? = if(obj.has(com.valdanix.android.hxservices.public_models.common.OutputModelConstants.id))
            obj.getString(com.valdanix.android.hxservices.public_models.common.OutputModelConstants.id) else null
        val status:String? = if(obj.has("status")) obj.getString("status") else null
        val resourceType:String? = if(obj.has("resourceType")) obj.getString("resourceType") else null
        // getJSONObject throws JSONException if "period" is present but is not an object; only a
        // missing key takes the null path below.
        val periodJson:JSONObject? = if(obj.has("period"))obj.getJSONObject("period") else null
        if(periodJson==null)
        {
            if(api.isVerbose) {
                Log.d("verbose","failed creating period is null" + obj)
                Log.d(TAG,"failed creating hhh test period is null" + obj)
            }
            return null
        }
        // Both ends start at CommonConstants.beginningOfTime, so a period with only one key, or
        // with neither, still yields a complete DatePeriod. For {"start": s}, the start becomes s
        // passed through trimDateStr and the end stays at beginningOfTime.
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
        // The source id is resolved before the provider and organization lookups because both of
        // them take it as input.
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
        // Each array element must be a JSON object, or getJSONObject throws. A fresh
        // ServiceFactory is made per element and null results are skipped, so the list is only
        // created when the first service is accepted; an empty array never enters the loop body
        // and leaves serviceList null.
        val services: MutableList<HealthObject>? = if (obj!!.has("services")) {
            val servicesJson = obj.getJSONArray("services")
            var serviceList: MutableList<HealthObject>? = null
            for (v in 0 until servicesJson.length()) {
                val service = servicesJson.getJSONObject(v)
                val serviceFactory = ServiceFactory(api)
                val theService = serviceFactory.create(service)
                if (theService != null) {
                    if (serviceList == null) {
                        serviceList = mutableListOf()
                    }
                    serviceList.add(theService)
                }
            }
            serviceList
        } else null
        // Diagnosis, provider and organization are optional here; these seven string fields and
        // the service list are required.
        if (id == null || status == null || resourceType == null || type == null || text==null
            || shortText==null || deduplicationKey==null || services==null) {
            return null
        }
        if(api.isVerbose) {
            Log.d("verbose","created hhh test ")
            Log.d(TAG,"created hhh test ")
        }
        // services is non-null here, because a record whose "services" is absent or fully
        // rejected has already returned null above.
        val hospice = HomeHealthHospice(id, sourceId,type, diagnosis,services!!, text, shortText,status, resourceType,period,
                deduplicationKey,valdanixProvider,valdanixOrganization)
        if(api.isVerbose) {
            Log.d("verbose", "$TAG create() created hhh test from $obj")
            Log.d(TAG," create() created hhh test from $obj")
        }
        return hospice
    }
    /**
     * Reads a procedure-shaped record (performedDateTime, coding, notPerformed) and returns a
     * Procedure rather than a HomeHealthHospice; create does not call it.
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
        // Unlike create, this path takes the source id from the epicApi lookup.
        val sourceId = api.epicApi.getSourceId(resourceJson)
        val text:String? = if(resourceJson.has("text")) resourceJson.getString("text") else null
        val shortText:String? = if(resourceJson.has("shortText")) resourceJson.getString("shortText") else null
        val deduplicationKey:String? = if(resourceJson.has("deduplicationKey"))resourceJson.getString("deduplicationKey") else null
        // When "coding" is present, both "code" and "system" must exist inside it, or getString
        // throws instead of the method returning null.
        val coding: Coding? = if(resourceJson.has("coding")) {
            val codingJson = resourceJson.getJSONObject("coding")
            val code = codingJson.getString("code")
            val system = codingJson.getString("system")
            Coding(system,code)
        } else null
        // notPerformed serves only as a required-presence check below; getBoolean throws if the
        // value cannot be read as a boolean.
        val notPerformed: Boolean? = if(resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null
        // A missing performedDateTime falls back to a fixed date string, so date is never null and
        // is left out of the required check.
        val date:String = performedDate ?: "1930-01-01"
        if(id==null || status==null || resourceType==null || coding==null || type==null || text==null
            || shortText==null || deduplicationKey==null
            ||notPerformed == null){
            return null
        }
        if(api.isVerbose) {
            Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date," +
                    "coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            Log.d(TAG," error creating procedure one of id,status,resourceType,date," +
                    "coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
        }
        val procedure = Procedure(id, sourceId,resourceType, text, shortText, date, status, coding, type, deduplicationKey, null, null)
        if(api.isVerbose) {
            Log.d("verbose", "$TAG create() created procedure from $resourceJson")
            Log.d(TAG," create() created procedure from $resourceJson")
        }
        return procedure
    }

}
