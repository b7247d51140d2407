/*
 * Builds a Hospitalization health object from a decoded local object, a raw claim resource and a
 * codes map. create reads id, resourceType and type from the local object and the text fields from
 * its decodedObject. It looks up admitting and principal diagnoses in codesJson under keys made
 * from the id. It then derives the billing period, provider and organization, turns the local
 * services list into service objects through ServiceFactory and gathers other diagnoses, returning
 * a result only when the required fields are present. A private helper maps a procedures list to
 * ProcedureFactory outputs, and createOld is a deprecated path that builds a Procedure from flat
 * fields.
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
import com.valdanix.android.hxservices.public_models.common.Hospitalization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class HospitalizationFactory(var api: Api) {

    private var TAG = "HospitalizationFactory"
    /**
     * Created once with the factory and reused by every create call, unlike the per-call instance
     * in HomeHealthHospiceFactory.
     */
    private val utils = FhirR2Utils(api)



    /**
     * Returns null without decodedObject, without any admitting or principal diagnosis, or when
     * id, resourceType, type, deduplicationKey, text, shortText or provider is missing.
     */
    fun create(
        originalMap:Map<String,JSONObject>,
        bundlesJson:List<JSONObject>,
        npis:JSONObject,
        localObject: JSONObject,
        resourceJson:JSONObject,
        codesJson:JSONObject
    ):HealthObject?{
        Log.d("output","building hospitalization")
        // id and resourceType come from localObject while status comes from resourceJson. A
        // missing id does not stop the diagnosis lookups: the string template turns it into
        // "null", so the keys become "null_admitting_diagnosis" and "null_principal_diagnosis",
        // and the final check still returns null.
        val id = if(localObject.has(OutputModelConstants.id))localObject.getString(OutputModelConstants.id) else null
        val resourceType =
            if(localObject.has(OutputModelConstants.resourceType))localObject.getString(OutputModelConstants.resourceType) else null
        val status = if(resourceJson.has(OutputModelConstants.status))resourceJson.getString(OutputModelConstants.status) else null
        // The source id comes from the Medicare API's care service rather than from the resource.
        // It falls back to the string Unknown when the care service or its id is null.
        val sourceId = api.medicareApi.careService?.id ?: "Unknown"


        // text, shortText and deduplicationKey are all read from decodedObject below, so it is
        // checked first.
        val decodedObject = if(localObject.has("decodedObject"))localObject.getJSONObject("decodedObject") else null
        if (decodedObject == null) {
            return null
        }
        val text = if(decodedObject.has(OutputModelConstants.text))decodedObject.getString(OutputModelConstants.text)else null
        val shortText = if(decodedObject.has(OutputModelConstants.shortText))decodedObject.getString(OutputModelConstants.shortText)else null
        val deduplicationKey = if(decodedObject.has(OutputModelConstants.deduplicationKey))decodedObject.getString(OutputModelConstants.deduplicationKey)else null
        // type is read from localObject, not from decodedObject or resourceJson.
        val type = if(localObject.has(OutputModelConstants.type))localObject.getString(OutputModelConstants.type)else null

        var admitting : Diagnosis? = null
        var principal : Diagnosis? = null
        // Keys are the id plus a suffix: for id "h1" the lookups are "h1_admitting_diagnosis" and
        // "h1_principal_diagnosis". Each diagnosis is tagged with its role constant.
        if(codesJson.has("${id}_admitting_diagnosis")){
            admitting = utils.createDiagnosis(codesJson.getJSONObject("${id}_admitting_diagnosis"),OutputModelConstants.admitting)
        }
        if(codesJson.has("${id}_principal_diagnosis")){
            principal = utils.createDiagnosis(codesJson.getJSONObject("${id}_principal_diagnosis"),OutputModelConstants.principal)
        }
        // Only one of the two diagnoses is required; the other may stay null in the result.
        if(principal == null && admitting == null) {
            return null
        }
        // Start and end default to beginningOfTime and are overwritten separately, so a billable
        // period with only a start keeps the default end. Unlike in the home health factory, these
        // dates are not passed through trimDateStr.
        val pd = DatePeriod()
        pd.start = CommonConstants.beginningOfTime
        pd.end = CommonConstants.beginningOfTime
        var beginningOfTime =CommonConstants.beginningOfTime
        if( resourceJson.has("billablePeriod") ) {
            val billablePeriodJson = resourceJson.getJSONObject("billablePeriod")
            if( billablePeriodJson.has(OutputModelConstants.start))pd.start = billablePeriodJson.getString(OutputModelConstants.start)
            if( billablePeriodJson.has(OutputModelConstants.end))pd.end = billablePeriodJson.getString(OutputModelConstants.end)
        }

        // betterPd is a field-by-field copy of pd, and it is the period handed to the result.
        val betterPd = DatePeriod()
        betterPd.start = pd.start
        betterPd.end = pd.end
        val provider  = utils.buildProviderFrom(npis,localObject,sourceId)
        val organization = utils.createOrganizationFrom(npis,localObject,sourceId)

        // Resolves services the same way as HomeHealthHospiceFactory: ids without a codesJson
        // entry, a known original_id or a type are skipped. services stays null when none resolve,
        // but here a null list does not block the build and is passed through as is.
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

        // Other diagnoses are built from codesJson and localObject with the same source id used
        // for provider and organization.
        val otherDiagnoses = utils.buildOtherDiagnosis( codesJson, localObject,sourceId)

        // status and organization may be null. A missing resourceType makes this return null.
        if(null != id && null != resourceType && null != type && null != deduplicationKey && null != shortText && null != provider && null != text){
            // resourceType is proven non-null by the check above, so the !! cannot throw here.
            val fq_hospitalization = Hospitalization(
                id,text,shortText,
                principal,
                admitting,
                sourceId,
                status,resourceType!!,betterPd,provider,organization,type,otherDiagnoses,
                services,
                deduplicationKey
                )
            return fq_hospitalization
        }
        return null

    }
    /**
     * For each element of localObject's procedures array that has an id, looks that id up in codes
     * and in originalMap. When both hold it, the helper passes the originalMap entry and the codes
     * entry to ProcedureFactory.create. Unlike services, originalMap is keyed by the procedure id
     * directly rather than through original_id. Returns null when there is no procedures array or
     * no element yields a procedure.
     */
    private fun parseProceduresForHospitalizations(
        npis: JSONObject,
        originalMap: Map<String, JSONObject>,
        localObject: JSONObject,
        bundles:List<JSONObject>,
        codes: JSONObject
        ): List<HealthObject>? {
        var proceduresArray : MutableList<HealthObject>? = null
        if(localObject.has("procedures")){
            val procedures = localObject.getJSONArray("procedures")

            for (index in 0 until procedures.length()){

                // getJSONObject throws if an element of the array is not a JSON object.
                val procedureJsonElement = procedures.getJSONObject(index)
                if(procedureJsonElement.has("id")){
                    val procedureId = procedureJsonElement.getString("id")
                    if(codes.has(procedureId)){
                        val procedureJsonObject = codes.getJSONObject(procedureId)
                        val procedureOutput = if(originalMap.containsKey(procedureId))originalMap[procedureId]else null
                        if(procedureOutput != null){
                            val pf = ProcedureFactory( api)
                            val absProcedure = pf.create(npis,procedureOutput,procedureJsonObject)
                            if(null !=absProcedure){
                                if(null ==proceduresArray)proceduresArray = mutableListOf()
                                proceduresArray.add(absProcedure)
                            }
                        }
                    }
                }
            }
            Log.d(TAG,"procedures")
            }
        return proceduresArray
    }



        /**
         * Builds a Procedure from flat fields of resourceJson with the Epic API's source id, in
         * the same way as HomeHealthHospiceFactory.createOld. Returns null unless all nine
         * required fields are present.
         */
        @Deprecated("old")
    fun createOld(resourceJson:JSONObject):HealthObject?{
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
        // Both code and system must be present in the coding object; getString throws if either is
        // missing.
        if(resourceJson.has("coding")){
            val codingJson = resourceJson.getJSONObject("coding")
            val code = codingJson.getString("code")
            val system = codingJson.getString("system")
            coding = Coding(system,code)
        }
        if(resourceJson.has("notPerformed"))notPerformed = resourceJson.getBoolean("notPerformed")
        // A missing date falls back to the fixed string 1930-01-01, so the built Procedure always
        // has a date.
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
