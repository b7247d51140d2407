/*
 * Builds an OutpatientVisit from a decoded local record, its source claim resource and a codes
 * table keyed by code id. create() returns null unless the local type equals the outpatient-visit
 * constant and the principal diagnosis resolves through codesJson. The visit's text and shortText
 * are then taken from that diagnosis. Each listed service id is looked up in codesJson, followed
 * through its "original_id" to a raw resource in originalMap, and handed to ServiceFactory. The
 * visit is returned only when at least one service was built and id, status, resourceType and
 * provider are all present. createOld() is a separate deprecated path that builds a Procedure from
 * one flat resource.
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
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutpatientVisit
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class OutpatientVisitFactory(var api: Api) {
    private var TAG = "OutpatientVisitFactory"
    /**
     * originalMap maps original ids to raw resources, and codesJson maps code ids to decoded
     * entries. localObject is the decoded visit record holding the type, diagnosis codes and
     * service ids.
     */
    fun create(npis:JSONObject, originalMap: Map<String,JSONObject>,
               codesJson: JSONObject,
               localObject: JSONObject, resourceJson: JSONObject, serverObject: JSONObject): HealthObject? {
        val utils = FhirR2Utils(api)
        Log.d("output", "building ErVisit test")
        // The resource id is also used as the visit's deduplication key.
        val id = if(resourceJson.has(OutputModelConstants.id)) {
            resourceJson.getString(OutputModelConstants.id)
        } else null

        // getString throws if localObject has no type. Any other type value returns null before
        // any further work is done.
        val visitType= localObject.getString(OutputModelConstants.type)
        if(visitType != OutputModelConstants.outpatientVisit) {
            return null
        }

        val statusStr = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        // Both ends default to CommonConstants.beginningOfTime, so the period is never null even
        // when there is no billable period.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime //start_date
        period.end =  CommonConstants.beginningOfTime// end_date
        val bP = utils.getBillablePeriod(resourceJson)
        if(bP != null) {
            if(bP.has(OutputModelConstants.start)) {
                // Start gates the block; end is read only when present, else the default end
                // stays.
                period.start = bP.getString(OutputModelConstants.start).trimDateStr()
                if(bP.has(OutputModelConstants.end)) period.end =  bP.getString(OutputModelConstants.end).trimDateStr()
            }
        }

        // The principal diagnosis is a code id that must exist in codesJson. If the code is
        // missing there, or createDiagnosis returns null, the visit is not built.
        var diagnosis : Diagnosis? =  if(localObject.has("principal_diagnosis")) {
            val code = localObject.getString("principal_diagnosis")
            if(codesJson.has(code)) {
                val json = codesJson.getJSONObject(code)
                utils.createDiagnosis(json)
            } else {
                null
            }
        } else {
            null
        }
        if(diagnosis == null) {
            return null
        }
        if(localObject.has("admitting_diagnosis")) {
            val code = localObject.getString("admitting_diagnosis")
            if(codesJson.has(code)) {
                val json = codesJson.getJSONObject(code)
                utils.createDiagnosis(json)
            } else {
                null
            }
        } else {
            null
        }

        val text = diagnosis.text
        val shortText = diagnosis.shortText

        val services = if(localObject.has("services")) {
            val arrJ = localObject.getJSONArray("services")
            val n = arrJ.length()
            // servicesList stays null until the first service is built. A services array with no
            // buildable entries therefore counts the same as a missing array, and the visit is
            // rejected below.
            var servicesList: MutableList<HealthObject>? = null
            for (i in 0 until n) {
                val codeId = arrJ.getString(i)
                if(codesJson.has(codeId)) {
                    val codeJson = codesJson.getJSONObject(codeId)
                    // getString throws if a referenced code entry has no "original_id".
                    val originalCodeId = codeJson.getString("original_id")
                    if(originalMap.containsKey(originalCodeId)) {
                        val originalJson = originalMap[originalCodeId]
                        if(originalJson != null) {
                            // Code entries without a type are skipped and contribute no service.
                            if(codeJson.has(OutputModelConstants.type)) {
                                val typeStr = codeJson.getString(OutputModelConstants.type)
                                val factory = ServiceFactory(api)
                                val hObj = factory.create(
                                    npis,
                                    originalJson, codesJson, originalJson, codeJson
                                )
                                if(hObj != null) {
                                    if(servicesList == null) {
                                        servicesList = mutableListOf()
                                    }
                                    servicesList!!.add(hObj)
                                }
                            }
                        }
                    }

                }
            }
            servicesList
        } else null

        // The source id comes from medicareApi for this resource. It is shared by the provider,
        // the organization and the visit itself.
        var sourceId = api.medicareApi.getSourceId(resourceJson)
        // The provider is built from serverObject, but the organization from localObject. The
        // provider is required below, while the organization may be null.
        val provider = utils.buildProviderFrom(
            npis,
            serverObject,
            sourceId
        )
        val organizationInstance : Organization? = utils.createOrganizationFrom(
            npis,
            localObject, sourceId)

        // Diagnosis and visit type were already enforced above; these five values are the
        // remaining requirements.
        if(id != null && statusStr != null && provider != null && resourceType != null && services != null) {
            if(api.isVerbose()) {
                Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            val outpatientVisit = OutpatientVisit(
                id = id,
                sourceId = sourceId,
                type = visitType,
                principalDiagnosis = diagnosis,
                status = statusStr,
                resourceType = resourceType,

                text = text,
                shortText = shortText,
                period = period,
                deduplicationKey =  id,
                provider = provider,
                organization = organizationInstance,
                services = services
            )
            if(api.isVerbose()) {
                Log.d("verbose", "$TAG create() created outpatientVisit from $resourceJson")
                Log.d(TAG, " create() created outpatientVisit from $resourceJson")
            }
            return outpatientVisit
        } else return null

    }

    /**
     * Builds a Procedure from one flat resource whose fields are already decoded. It ignores the
     * codes table and visit type, and leaves provider and organization null.
     */
    @Deprecated("old")
    fun createOld(resourceJson:JSONObject): HealthObject? {
        Log.d("output", "building procedure")
        val id = if(resourceJson.has("id")) {
            resourceJson.getString("id")
        } else null
        val status = if(resourceJson.has("status")) {
            resourceJson.getString("status")
        } else null
        val resourceType = if(resourceJson.has("resourceType")) {
            resourceJson.getString("resourceType")
        } else null
        val performedDateTime = if(resourceJson.has("performedDateTime")) {
            val dt = resourceJson.getString("performedDateTime")
            dt.trimDateStr()
        } else null

        val procedureType = if(resourceJson.has("type")) {
            resourceJson.getString("type")
        } else null
        // Unlike create(), this path takes the source id from epicApi.
        var sourceId = api.epicApi.getSourceId(resourceJson)

        val text = if(resourceJson.has("text")) {
            resourceJson.getString("text")
        } else null
        val shortText = if(resourceJson.has("shortText")) {
            resourceJson.getString("shortText")
        } else null

        val deduplicationKey = if(resourceJson.has("deduplicationKey")) {
            resourceJson.getString("deduplicationKey")
        } else null
        val coding: Coding? = if(resourceJson.has("coding")) {
            val codingJ = resourceJson.getJSONObject("coding")
            // Inside "coding", both "code" and "system" are required; getString throws if either
            // is absent.
            val code = codingJ.getString("code")
            val system = codingJ.getString("system")
            Coding(system = system, code = code)
        } else null

        val notPerformed = if(resourceJson.has("notPerformed")) {
            resourceJson.getBoolean("notPerformed")
        } else null

        // A missing performedDateTime falls back to a fixed default date. So the date is never
        // null and is not among the required values.
        val procDate = if(performedDateTime == null) {"1930-01-01"} else performedDateTime
        // Nine values are required, including notPerformed, and any missing one returns null.
        if(id != null && status != null
            && resourceType != null
            && coding != null && procedureType != null
            && text != null && shortText != null
            && deduplicationKey != null && notPerformed != null
        ) {
            if(api.isVerbose()) {
                Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            val procedure = Procedure(
                id = id, text = text,
                shortText = shortText,resourceType = resourceType,
                date = procDate, status = status,
                coding = coding, sourceId = sourceId,
                type =procedureType, deduplicationKey = deduplicationKey,
                provider = null, organization = null)

            if(api.isVerbose()) {
                Log.d("verbose", "$TAG create() created procedure from $resourceJson")
                Log.d(TAG, " create() created procedure from $resourceJson")
            }
            return procedure
        }
        return null
    }
}
