/*
 * Builds an ER visit health object from a Medicare claim by combining the claim resource, a local
 * summary record, a code lookup table and a map of original records. The local record names the
 * principal and admitting diagnosis codes and the service codes, and each code is resolved through
 * codesJson. Each service's original_id is then resolved through originalMap before ServiceFactory
 * builds it. The billable period sets the dates, and FhirR2Utils builds the other diagnoses and
 * the provider from the server object. The result is null unless the type matches, a principal or
 * admitting diagnosis resolves, a service is built, and id, status, resourceType and provider are
 * present.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.HxErVisit
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONObject

class ErVisitFactory(var api: Api) {
    private var TAG = "ErVisitFactory"
    
    /**
     * The parameter order differs from DiagnosticTestFactory.create: originalMap comes before
     * codesJson here.
     */
    fun create(npis: JSONObject, originalMap: MutableMap<String, JSONObject>, codesJson: JSONObject,localObject: JSONObject,resourceJson: JSONObject, serverObject: JSONObject): HealthObject? {
        var utils = FhirR2Utils(api)

        Log.d("output","building ErVisit test")
        // Here the id comes from the claim resource and is also reused as the deduplication key
        // below.
        var id:String? = if(resourceJson.has(OutputModelConstants.id)) resourceJson.getString(OutputModelConstants.id) else null
        var sourceId = api.medicareApi.getSourceId(resourceJson)


        // getString throws JSONException if the local record has no type, so only a present but
        // different type leads to the null return below.
        var type: String? = localObject.getString(OutputModelConstants.type)
        if(type!=OutputModelConstants.ervisit) {
            return null
        }

        var status: String? = if(!resourceJson.has("status"))null else resourceJson.getString("status")
        
        var resourceType: String? = if(!resourceJson.has("resourceType"))null else resourceJson.getString("resourceType")


        // Both ends start at the beginning-of-time constant, and a missing or startless billable
        // period leaves them unchanged.
        var servicedPeriod = DatePeriod()
        servicedPeriod.start = CommonConstants.beginningOfTime
        servicedPeriod.end = CommonConstants.beginningOfTime

        val billablePeriodObj = utils.getBillablePeriod(resourceJson)

        // A billable period that has a start but no end keeps the default end.
        if (billablePeriodObj!=null && billablePeriodObj.has(OutputModelConstants.start)) {
            servicedPeriod.start = billablePeriodObj.getString(OutputModelConstants.start).trimDateStr()
            if (billablePeriodObj.has(OutputModelConstants.end)) {
                servicedPeriod.end = billablePeriodObj.getString(OutputModelConstants.end).trimDateStr()
            }

        }


        // Built before the remaining required-field checks, so it runs even for visits that are
        // later discarded.
        val otherDiagnoses = utils.buildOtherDiagnosis(codesJson,serverObject,sourceId)


        var principalDiagnosis: Diagnosis? = null
        // The local record holds a code key; a key absent from codesJson leaves the diagnosis null
        // rather than failing.
        if(localObject.has("principal_diagnosis")) {
            val code = localObject.getString("principal_diagnosis")
            if(codesJson.has(code)) {
                val codeObj = codesJson.getJSONObject(code)
                principalDiagnosis = utils.createDiagnosis(codeObj!!,OutputModelConstants.principal)
            }
        }

        var admittingDiagnosis: Diagnosis? = null
        if(localObject.has("admitting_diagnosis")) {
            val code = localObject.getString("admitting_diagnosis")
            if(codesJson.has(code)) {
                val codeObj = codesJson.getJSONObject(code)
                admittingDiagnosis = utils.createDiagnosis(codeObj!!,OutputModelConstants.admitting)
            }
        }

        // the visit text comes from the principal or admitting diagnosis, so one of them is required
        if (principalDiagnosis==null && admittingDiagnosis==null) {
            return null
        }

        // Stays null until the first service is built, and a null list rejects the visit below, so
        // a visit needs at least one built service.
        var services: MutableList<HealthObject>? = null
        if(localObject.has("services")) {
            val serviceArr = localObject.getJSONArray("services")
            // An empty array gives the range 0..-1, which runs no iterations.
            for(i in 0..serviceArr.length()-1) {
                val service = serviceArr.getString(i)
                if(codesJson.has(service)) {
                    val serviceObj = codesJson.getJSONObject(service)
                    // getString throws if a codes entry has no original_id, which ends the whole
                    // build with JSONException.
                    val serviceOriginalIndex = serviceObj.getString("original_id")
                    
                    var serviceOriginal: JSONObject? = if(originalMap.containsKey(serviceOriginalIndex)) {
                        originalMap.get(serviceOriginalIndex)
                    } else {
                        null
                    }
                    // Services whose original record is missing, whose code entry has no type, or
                    // whose factory returns null are skipped; for example, codes "a" and "b" where
                    // only "a" resolves to an original give a one-element list.
                    if(serviceOriginal!=null) {
                        if(serviceObj.has(OutputModelConstants.type)) {
                            val type = serviceObj.getString(OutputModelConstants.type)
                            val serviceFactory = ServiceFactory(api)
                            val serv = serviceFactory.create(npis, serviceOriginal!!,codesJson,serviceOriginal!!, serviceObj)

                            if(serv!=null) {
                                if(services==null) {
                                    services = mutableListOf()
                                }
                                services!!.add(serv)
                            }
                        }
                    }
                }
            }
        }

        // The provider is built from the server object while the organization uses the local
        // record, and only a null provider rejects the visit.
        var provider = utils.buildProviderFrom(npis,serverObject, sourceId)
        var organization = utils.createOrganizationFrom(npis,localObject, sourceId)


        if (id==null||status==null||provider==null||resourceType==null||services==null) {
            if(api.isVerbose()) {
                Log.d("verbose","$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            return null
        } else {

            // Text and shortText prefer the principal diagnosis and fall back to the admitting
            // one; the earlier check ensures at least one of them exists.
            var obj = HxErVisit(
                id = id,
                deduplicationKey = id,
                sourceId = sourceId,
                type = type!!,
                text = if(principalDiagnosis!=null) principalDiagnosis.text else if(admittingDiagnosis!=null) admittingDiagnosis.text else "",
                shortText = if(principalDiagnosis!=null) principalDiagnosis.shortText else if(admittingDiagnosis!=null) admittingDiagnosis.shortText else "",
                resourceType = resourceType,
                period = servicedPeriod,
                provider = provider!!,
                organization = organization,
                principalDiagnosis = principalDiagnosis,
                admittingDiagnosis = admittingDiagnosis,
                otherDiagnosis = otherDiagnoses,
                services = services
            )
            if(api.isVerbose()) {
                Log.d("verbose","$TAG create() created ervisit from $resourceJson")
                Log.d(TAG, " create() created ervisit from $resourceJson")
            }

            return obj
        }
    }

}
