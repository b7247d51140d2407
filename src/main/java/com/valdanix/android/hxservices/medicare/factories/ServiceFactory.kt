/*
 * Builds Service health objects from claim data, plus a deprecated path that builds a Procedure
 * from one flat JSON object. create joins four inputs: a server record that names an item sequence
 * and carries the decoded text, the claim resource holding the matching item and dates, a code
 * table for diagnoses and an NPI table for the provider or organization. FhirR2Utils finds the
 * item and builds the nested pieces. Each method returns null rather than a partial object when a
 * required value is missing, and logs why only in verbose mode. Missing keys read with org.json
 * getters still throw.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Service
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Holds the Api used for the verbose flag and source-id lookups; create also hands it to
 * FhirR2Utils.
 */
class ServiceFactory(var api : Api) {
    private var TAG = "ServiceFactory"

    /**
     * npis is keyed by NPI string, codesJson by diagnosis code number, resourceJson is the claim
     * with an "item" array, and serverObject supplies the sequence, id, type, coding and
     * decodedObject. Returns null when a required field is absent or unresolved.
     */
    fun create( npis: JSONObject, localObj : JSONObject ,  codesJson :JSONObject , resourceJson : JSONObject , serverObject : JSONObject ) : HealthObject? {
        // A new helper is built on every call, so nothing carries over between calls.
        val _fhir = FhirR2Utils( api)

        Log.d("output", "building service")
        // The id comes from the server record, not from the claim resource.
        var id = if(serverObject.has(OutputModelConstants.id)){ serverObject.getString(OutputModelConstants.id) } else {
            null
        }
        // With no sequence there is no way to pick an item, so the method stops before any
        // lookups; the log lines appear only in verbose mode.
        if (!serverObject.has("sequence")){
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} no sequence number create() for id=${id}")
                Log.d(TAG, "no sequence number aborting create() for id=${id}")
            }
            return null
        }
        val sequence = serverObject.getInt("sequence")

        // Diagnoses are optional: a missing key or a code absent from codesJson gives null and
        // does not abort.
        val principalDiagnosis = if (serverObject.has("principal_diagnosis")){
            val dxCodeNumber = serverObject.getString("principal_diagnosis")
            if (codesJson.has(dxCodeNumber)){
                val dxCodeObj = codesJson.getJSONObject(dxCodeNumber)
                _fhir.createDiagnosis( dxCodeObj , OutputModelConstants.principal  )
            } else { null }
        } else { null }
        val admittingDiagnosis = if (serverObject.has("admitting_diagnosis")){
            val dxCodeNumber = serverObject.getString("admitting_diagnosis")
            if (codesJson.has(dxCodeNumber)){
                val dxCodeObj = codesJson.getJSONObject(dxCodeNumber)
                _fhir.createDiagnosis( dxCodeObj , OutputModelConstants.admitting )
            } else { null }
        } else { null }


        // The resource must have an "item" array, because getJSONArray throws otherwise; an item
        // with no matching sequence makes create return null.
        val servicesArray = resourceJson.getJSONArray("item")
        val jsonFound = _fhir.getSequenceObjInItemsArray( servicesArray , sequence )
        if (jsonFound == null){return null }

        // the service date falls back to the claim's billable period when the item has none
        val date = DatePeriod()
            // Both ends start at beginningOfTime, so a period with only an end keeps its start at
            // beginningOfTime, and the reverse.
            date.start = CommonConstants.beginningOfTime
            date.end = CommonConstants.beginningOfTime
        // servicedDate is a single day, so it fills both ends, and unlike the period bounds it is
        // stored without trimDateStr.
        if ( jsonFound.has("servicedDate")){
            val str = jsonFound.getString("servicedDate")
            date.start = str
            date.end = str
        } else if (jsonFound.has("servicedPeriod") ) {
            val period = jsonFound.getJSONObject("servicedPeriod")
            if (period.has(OutputModelConstants.end) ) {
                var str = period.getString(OutputModelConstants.end)
                str = str.trimDateStr().toString()
                date.end = str
            }
            if ( period.has(OutputModelConstants.start) ) {
                var str = period.getString(OutputModelConstants.start)
                str = str.trimDateStr().toString()
                date.start = str
            }
        } else {
            // Reached only when the item has neither date field, so billablePeriod must then exist
            // or getJSONObject throws.
            val period = resourceJson.getJSONObject("billablePeriod")
            if (period.has(OutputModelConstants.end) ) {
                var str = period.getString(OutputModelConstants.end)
                str = str.trimDateStr().toString()
                date.end = str
            }
            if (period.has(OutputModelConstants.start) ) {
                var str = period.getString(OutputModelConstants.start)
                str = str.trimDateStr().toString()
                date.start = str
            }
        }

        // The source id is read from the claim resource and passed on to every nested object built
        // below.
        val sourceId = api.medicareApi.getSourceId(resourceJson)

        val status = if (resourceJson.has(OutputModelConstants.status)) {
            resourceJson.getString(OutputModelConstants.status)
        } else {
            null
        }
        val resourceType = if (resourceJson.has(OutputModelConstants.resourceType)) {
            resourceJson.getString(OutputModelConstants.resourceType)
        } else {
            null
        }
        val type = if(serverObject.has(OutputModelConstants.type)){ serverObject.getString(OutputModelConstants.type) } else {
            null
        }
        // decodedObject is required: getJSONObject throws if it is absent, rather than giving
        // null.
        val decodedObject = serverObject.getJSONObject("decodedObject")

        val text = if(decodedObject.has(OutputModelConstants.text)){ decodedObject.getString(OutputModelConstants.text) } else {
            null
        }
        val shortText = if(decodedObject.has(OutputModelConstants.shortText)){ decodedObject.getString(OutputModelConstants.shortText) } else {
            null
        }
        val deduplicationKey = if(decodedObject.has(OutputModelConstants.deduplicationKey)){ decodedObject.getString(OutputModelConstants.deduplicationKey) } else {
            null
        }

        // A coding object must hold both code and system, or getString throws; only a missing
        // coding object gives null.
        val coding = if( serverObject.has( CommonConstants.coding ) ){
            val obj = serverObject.getJSONObject(CommonConstants.coding)
            val code = obj.getString(CommonConstants.code)
            val system = obj.getString(CommonConstants.system)
            Coding(system, code)
        } else { null  }



        var provider : Provider? = null
        var organization : Organization? = null

        // NPI-1 entries are individual providers, NPI-2 entries are organizations
        if (serverObject.has("provider_npi")){
            val npi = serverObject.getString("provider_npi")
            // An NPI absent from the table, or one whose enumerationType is missing or is neither
            // value, leaves provider and organization null, which makes the check below abort.
            if (npis.has(npi)){
                val npiObj = npis.getJSONObject(npi)
                if(npiObj.has("enumerationType")) {
                    val type = npiObj.getString("enumerationType")
                    if( type == "NPI-1"){
                        provider = _fhir.buildProvider( npiObj , sourceId )
                    } else if (type == "NPI-2"){
                        organization = _fhir.buildOrganization(npiObj, sourceId)
                    }
                }
            }
        }

        // The date is not tested because it always holds at least the beginningOfTime defaults; at
        // least one of provider or organization must be set.
        if ( id == null || status==null || (provider==null && organization==null) ||resourceType==null || coding==null || type ==null  || text==null || shortText==null || deduplicationKey==null ){
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            return null
        }

        // Other diagnoses are built only once every required field has passed, so nothing is built
        // for a record that is rejected.
        val otherDx = _fhir.buildOtherDiagnosis(codesJson, serverObject , sourceId )

        val service = Service(id, sourceId, principalDiagnosis , admittingDiagnosis, otherDx, resourceType!!, text!!, shortText!!, date, status!!, coding!! , type!! , deduplicationKey!! , provider , organization )
        if (api.isVerbose()) {
            Log.d("verbose", "${TAG} create() created service from $resourceJson")
            Log.d(TAG, " create() created service from $resourceJson")
        }
        return service

    }

    /**
     * Reads every field from top-level keys of one resource, with no server record or lookup
     * tables, and builds a Procedure instead of a Service.
     */
    @Deprecated(message="old")
    fun createOld(resourceJson : JSONObject ) : HealthObject? {
        Log.d("output", "building procedure")
        val id = if(resourceJson.has("id")){ resourceJson.getString("id") } else {
            null
        }
        val status = if(resourceJson.has("status")){ resourceJson.getString("status") } else {
            null
        }
        val resourceType = if(resourceJson.has("resourceType")){ resourceJson.getString("resourceType") } else {
            null
        }
        val date =if(resourceJson.has("performedDateTime")){
            val date =  resourceJson.getString("performedDateTime")
            date.trimDateStr()
        }else {
            null
        }
        val type = if(resourceJson.has("type")){ resourceJson.getString("type") } else {
            null
        }
        // The source id here comes from a different Api lookup than the one create uses.
        val sourceId = api.epicApi.getSourceId(resourceJson)
        val text = if(resourceJson.has("text")){ resourceJson.getString("text") } else {
            null
        }
        val shortText = if(resourceJson.has("shortText")){ resourceJson.getString("shortText") } else {
            null
        }
        val deduplicationKey = if(resourceJson.has("deduplicationKey")){ resourceJson.getString("deduplicationKey") } else {
            null
        }
        val coding = if(resourceJson.has("coding")){
            val obj = resourceJson.getJSONObject("coding")
            val code = obj.getString("code")
            val system = obj.getString("system")
            Coding(system, code)
        } else { null  }
        // notPerformed must be a boolean when present, since getBoolean throws otherwise, and its
        // absence rejects the record below.
        val notPerformed = if(resourceJson.has("notPerformed")) { resourceJson.getBoolean("notPerformed") } else { null }
        // A missing performedDateTime falls back to this fixed default, so the date never causes
        // rejection.
        var procedureDate = "1930-01-01"
        if(date != null){ procedureDate = date }

        // Unlike create, no provider or organization is needed here, but notPerformed is.
        if ( id == null || status==null || resourceType==null || coding==null || type==null  || text==null || shortText==null || deduplicationKey==null || notPerformed==null ){
            if (api.isVerbose()) {
                Log.d("verbose", "${TAG} error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            return null
        }

        val procedure = Procedure(id, sourceId, resourceType!!, text!!, shortText!!, procedureDate, status!!, coding!! , type!! , deduplicationKey!! , null, null)
        if (api.isVerbose()) {
            Log.d("verbose", "${TAG} create() created procedure from $resourceJson")
            Log.d(TAG, " create() created procedure from $resourceJson")
        }
        return procedure
    }


}
