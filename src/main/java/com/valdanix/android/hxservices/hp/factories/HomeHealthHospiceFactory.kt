/*
 * Builds a HomeHealthHospice health object from a claim resource and several lookup maps. create
 * first checks the server object's type and reads status and resource type from the resource. It
 * then derives a billing period and finds the principal diagnosis in codesJson under a key made
 * from the resource id. Next it turns each id in the local object's "services" list into a service
 * through ServiceFactory, using codesJson metadata and originalMap entries, and takes provider and
 * organization from npis and the local object through FhirR2Utils. A result comes back only when
 * the required pieces are present, otherwise null; createOld is a deprecated path that builds a
 * Procedure from flat resource fields.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.HomeHealthHospice
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Holds only the Api handle and a log tag; each create call builds its own FhirR2Utils and
 * ServiceFactory, so no parse state carries over between calls.
 */
class HomeHealthHospiceFactory(var api: Api) {

    private var TAG = "HomeHealthHospiceFactory"

    /**
     * codesJson holds decoded entries keyed by id, originalMap maps original ids to their source
     * JSON, localObject carries the services list and serverObject carries the type. Returns null
     * when the type does not match, no principal diagnosis is found, or any of status,
     * resourceType, services, text or shortText is null.
     */
    fun create(
        npis:JSONObject,
        originalMap: Map<String,JSONObject>,
        codesJson:JSONObject,
        localObject: JSONObject,
        resourceJson: JSONObject,
        serverObject: JSONObject,
    ):HealthObject?{
        val utils = FhirR2Utils(api)
        Log.d("output","building hha test")
        // A resource without an id throws NullPointerException here rather than returning null, so
        // callers must pass resources that carry an id.
        val id = (if(resourceJson.has(OutputModelConstants.id))resourceJson.getString(OutputModelConstants.id) else null)!!
        val type = serverObject.getString(OutputModelConstants.type)
        // The type is checked before any lookup work so objects of other kinds exit early;
        // getString throws if serverObject has no type at all.
        if(type!=OutputModelConstants.homeHealthHospice)return null
        val status = if(resourceJson.has("status"))resourceJson.getString("status") else null
        val resourceType = if(resourceJson.has("resourceType"))resourceJson.getString("resourceType")else null

        // Both ends default to CommonConstants.beginningOfTime, so a claim without a billable
        // period still gets a non-null period whose start equals its end.
        val pd = DatePeriod()
        pd.start = CommonConstants.beginningOfTime
        pd.end = CommonConstants.beginningOfTime
        val bpJson = utils.getBillablePeriod(resourceJson)
        if(bpJson != null && bpJson.has(OutputModelConstants.start)){
            // A billable period with a start but no end keeps the default end.
            pd.start = bpJson.getString(OutputModelConstants.start).trimDateStr()
            if(bpJson.has(OutputModelConstants.end))pd.end = bpJson.getString(OutputModelConstants.end).trimDateStr()
        }

        var principal: Diagnosis? =null
        var text :String? = null
        var shortText:String? = null
        // The key is the resource id plus a suffix: for id "abc" the lookup is
        // "abc_hha_principal_diagnosis". Text and shortText are copied from that diagnosis, so
        // they are null whenever it is.
        if(codesJson.has("${id}_hha_principal_diagnosis")){
            val principalJson = codesJson.getJSONObject("${id}_hha_principal_diagnosis")
            principal = utils.createDiagnosis(principalJson)
            text = principal?.text
            shortText = principal?.shortText
        }

        if(principal == null) return null
        // Each entry is an id into codesJson. It yields a service only when codesJson has it, its
        // original_id is a key of originalMap and its metadata has a type; other entries are
        // skipped, and getString throws if an entry lacks original_id. services stays null until
        // the first success, so if none resolve, create returns null.
        val servicesArray = if(localObject.has("services"))localObject.getJSONArray("services")else null
        var services :MutableList<HealthObject>? = null
        if(null !=servicesArray){
            for(i in 0 until servicesArray.length()){
                val serviceId = servicesArray.getString(i)
                if(codesJson.has(serviceId)){
                    val serviceJsonMetadata = codesJson.getJSONObject(serviceId)
                    val originalId = serviceJsonMetadata.getString("original_id")
                    val originalMetadata = if(originalMap.containsKey(originalId))originalMap[originalId]else null
                    if(originalMetadata != null){
                        if(serviceJsonMetadata.has(OutputModelConstants.type)){
                            val serviceType =serviceJsonMetadata.getString(OutputModelConstants.type)
                            val sf = ServiceFactory( api)
                            val absService = sf.create(npis,originalMetadata,codesJson,originalMetadata,serviceJsonMetadata)
                            if(null !=absService){
                                if(null ==services)services = mutableListOf()
                                services.add(absService)
                            }
                        }

                    }
                }
            }
        }
        // The source id comes from the Medicare API for this resource and is shared by the
        // provider and organization lookups and the built object.
        val sourceId = api.medicareApi.getSourceId(resourceJson)
        val provider  = utils.buildProviderFrom(npis,localObject,sourceId)
        val organization = utils.createOrganizationFrom(npis,localObject,sourceId)

        if(null != status && null != resourceType && null != services && null != type && null != text && null != shortText)
        {
            if(api.isVerbose() ){
                Log.d("verbose",TAG + " error creating hhh one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG," error creating hhh one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            if("carrier--23756753417_loc_codeable_seq_1" == id)Log.d(TAG,"stop")

            // The resource id fills two constructor slots, and pd carries the billing period
            // derived above.
            val home_health_hospice  = HomeHealthHospice(
                id,sourceId,type,principal,services,text,shortText,status,resourceType,pd,id,provider,organization)
            if(api.isVerbose() ){
                Log.d("verbose",TAG +" create() created hhh test from " + resourceJson)
                Log.d(TAG," create() created hhh test from " + resourceJson)
            }
            return home_health_hospice
        }
        return null
    }



    /**
     * Builds a Procedure, not a home health object, from flat fields of resourceJson and uses the
     * Epic API's source id. Returns null unless id, status, resourceType, coding, type, text,
     * shortText, deduplicationKey and notPerformed are all present.
     */
    @Deprecated("old")
    fun createOld(resourceJson: JSONObject):HealthObject?{
        Log.d("output","building procedure")
        var status : String? = null
        var id : String? = null
        var resourceType:String? = null
        var date :String? = null
        var type:String? = null
        val sourceId = api.epicApi.getSourceId(resourceJson)
        var text:String? = null
        var shortText:String? = null
        var deduplicationKey:String? =null
        var coding : Coding? = null
        var notPerformed : Boolean? = null
        if(resourceJson.has("id"))id = resourceJson.getString("id")
        if(resourceJson.has("status"))status = resourceJson.getString("status")
        if(resourceJson.has("resourceType"))resourceType = resourceJson.getString("resourceType")
        if(resourceJson.has("performedDataTime"))date = resourceJson.getString("performedDateTime").trimDateStr()
        if(resourceJson.has("type"))type = resourceJson.getString("type")
        if(resourceJson.has("text"))text = resourceJson.getString("text")
        if(resourceJson.has("shortText"))shortText = resourceJson.getString("shortText")
        if(resourceJson.has("deduplicationKey"))deduplicationKey = resourceJson.getString("deduplicationKey")
        // A coding object must carry both code and system; getString throws if either is missing.
        if(resourceJson.has("coding")){
            val codingJson = resourceJson.getJSONObject("coding")
            val code = codingJson.getString("code")
            val system = codingJson.getString("system")
            coding = Coding(system,code)
        }
        if(resourceJson.has("notPerformed"))notPerformed = resourceJson.getBoolean("notPerformed")
        // Without a date, the procedure date falls back to the fixed string 1930-01-01.
        var dateToUse = date
        if(null ==dateToUse)dateToUse = "1930-01-01"
        if(null != id && null != status && null != resourceType && null != coding && null != type && null != text && null != shortText && null != deduplicationKey && null != notPerformed)
        {
            if(api.isVerbose() ){
                Log.d("verbose",TAG + " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            val proc = Procedure(id,sourceId,resourceType,text,shortText,dateToUse,status,coding,type,deduplicationKey,null,null)
            if(api.isVerbose() ){
                Log.d("verbose",TAG +" create() created procedure from " + resourceJson)
                Log.d(TAG," create() created procedure from " + resourceJson)
            }
            return proc
        }
        return null
    }
}
