/*
 * Builds an OutpatientVisit from a resource JSON, a local object describing the visit, a codes
 * lookup keyed by code id, a map of original objects, and the NPI lookup. create first requires
 * the local object's type to be outpatient visit. It then resolves the principal diagnosis through
 * codesJson and FhirR2Utils, which also supplies the visit's text. Each listed service id is
 * resolved in codesJson, then in originalMap by its original_id, and built with ServiceFactory. A
 * visit is returned only with an id, status, resourceType, provider, principal diagnosis and at
 * least one built service. The deprecated createOld builds a Procedure from flat fields of a
 * single resource instead.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutpatientVisit
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Holds only the Api and a log tag; a fresh FhirR2Utils and a fresh ServiceFactory per service are
 * made inside create.
 */
class OutpatientVisitFactory(
    var api: Api) {

    private var TAG= "OutpatientVisitFactory"

    /**
     * Returns an OutpatientVisit, or null when the type does not match or required parts are
     * missing; unchecked getString and getJSONObject lookups can throw instead.
     */
    fun create(
        npis: JSONObject,
        originalMap: Map<String, JSONObject>,
        codesJson: JSONObject,
        localObject: JSONObject,
        resourceJson: JSONObject,
        serverObject: JSONObject) : HealthObject? {
        val fhirutils = FhirR2Utils(api)

        // This message is logged on every call, not only when verbose.
        Log.d("output", "building ErVisit test")
        // Here the id comes from resourceJson. A null id is rejected only at the final check.
        val id =
            if(resourceJson.has(OutputModelConstants.id))
                resourceJson.getString(OutputModelConstants.id)
            else null

        // getString throws if localObject has no type. Any type other than outpatientVisit returns
        // null before any other work is done.
        val type = localObject.getString(OutputModelConstants.type)
        if(type != OutputModelConstants.outpatientVisit) return null

        val status =
            if(resourceJson.has("status"))
                resourceJson.getString("status")
            else
                null

        val resourceType =
            if(resourceJson.has("resourceType"))
                resourceJson.getString("resourceType")
            else
                null

        // Both ends begin at beginningOfTime, so the period is never null. With no billablePeriod
        // both ends keep that constant; with only a start, the end keeps it.
        val billablePeriod = DatePeriod()
        billablePeriod.start = CommonConstants.beginningOfTime
        billablePeriod.end = CommonConstants.beginningOfTime
        var billablePeriodObject = fhirutils.getBillablePeriod(resourceJson)
        // The end is read only when start exists; a missing end keeps the default end.
        if(billablePeriodObject != null && billablePeriodObject.has(OutputModelConstants.start)) {
            var dateStr = billablePeriodObject.getString(OutputModelConstants.start)
            billablePeriod.start = dateStr.trimDateStr()
            if(billablePeriodObject.has(OutputModelConstants.end)) {
                dateStr = billablePeriodObject.getString(OutputModelConstants.end)
                billablePeriod.end = dateStr.trimDateStr()
            }
        }

        val diagnosisStr =
            if(localObject.has("principal_diagnosis"))
                localObject.getString("principal_diagnosis")
            else null

        // The diagnosis string is a key into codesJson. A missing field, a missing key or a null
        // result from createDiagnosis makes create return null.
        val principalDiagnosisObject = if(diagnosisStr != null && codesJson.has(diagnosisStr)) (codesJson.getJSONObject(diagnosisStr)) else null

        val principalDiagnosis =
            if(principalDiagnosisObject != null)
                fhirutils.createDiagnosis(principalDiagnosisObject)
            else
                null
        if(principalDiagnosis == null) return null

        val admittingDiagnosisStr =
            if(localObject.has("admitting_diagnosis"))
                localObject.getString("admitting_diagnosis")
            else null

        val admittingDiagnosisObject = if(admittingDiagnosisStr != null && codesJson.has(admittingDiagnosisStr)) (codesJson.getJSONObject(admittingDiagnosisStr)) else null

        if(admittingDiagnosisObject != null)
            fhirutils.createDiagnosis(admittingDiagnosisObject)

        // Text and shortText of the visit are taken from the principal diagnosis.
        val text = principalDiagnosis.text
        val shortText = principalDiagnosis.shortText

        val servicesArray =
            if(localObject.has("services"))
                localObject.getJSONArray("services")
            else null

        // services stays null until the first service is built. If the array is absent or every
        // entry is skipped, the null list makes create return null.
        var services: MutableList<HealthObject>? = null
        if(servicesArray !== null) {
            var size = servicesArray.length()
            for (i in 0..size - 1) {

                // Each element is read as a code id string that names an entry of codesJson.
                val serviceId = servicesArray.getString(i)

                val serviceObject =
                    if (codesJson.has(serviceId))
                        codesJson.getJSONObject(serviceId)
                    else
                        null

                // A service is skipped when its id is not in codesJson, its original_id is not in
                // originalMap, or it has no type. getString throws if the entry lacks original_id.
                // For example, with services a and b, where only a resolves fully, the list holds
                // one service.
                if (serviceObject == null) continue
                val originId = serviceObject.getString("original_id")
                val originalObject = if(originalMap.containsKey(originId)) originalMap.get(originId) else null
                if(originalObject == null) continue

                // originalObject is already non-null here, so only the presence of the type key
                // decides this value.
                val typeStr =
                    if (originalObject !== null && serviceObject.has(OutputModelConstants.type)) {
                        serviceObject.getString(OutputModelConstants.type)
                    } else {
                        null
                    }
                if (typeStr == null)
                    continue
                val serviceFactory = ServiceFactory(api)
                // A null result from ServiceFactory.create is dropped rather than failing the
                // visit.
                val service = serviceFactory.create(npis, originalObject, codesJson, originalObject, serviceObject)
                if(service != null) {
                    if(services == null) services = mutableListOf<HealthObject>()
                    services.add(service)
                }
            }
        }


        // The source id comes from medicareApi.getSourceId on the resource, not from the care
        // service.
        val sourceId = api.medicareApi.getSourceId(resourceJson)
        var provider = fhirutils.buildProviderFrom(npis, serverObject, sourceId)
        var organization = fhirutils.createOrganizationFrom(npis, localObject,sourceId)

        // The principal diagnosis was checked earlier and billablePeriod cannot be null.
        // Organization is not checked, so it may be passed as null.
        if(
            id == null || status == null || provider == null || resourceType == null ||
            services == null
        ) {
            if(api.isVerbose) {Log.d("verbose", "${TAG} error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in ${resourceJson}")}
            if(api.isVerbose) Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in ${resourceJson}")
            return null
        }


        val outpatientVisit = OutpatientVisit(id,sourceId,type, principalDiagnosis,text,shortText,status,resourceType,billablePeriod,id,provider, organization,services)
        if(api.isVerbose) {Log.d("verbose", "${TAG} create() created outpatientVisit from ${resourceJson}")}
        if(api.isVerbose) Log.d(TAG, " create() created outpatientVisit from ${resourceJson}")
        return outpatientVisit

    }


    /**
     * Reads every field directly from the resource, takes its source id from epicApi, and returns
     * a Procedure rather than an OutpatientVisit.
     */
    @Deprecated(message = "old")
    fun createOld(resourceJson: JSONObject) : HealthObject? {
        Log.d("output", "building procedure")
        val id =
            if(resourceJson.has("id"))
                resourceJson.getString("id")
            else null
        val status =
            if(resourceJson.has("status"))
                resourceJson.getString("status")
            else
            null

        val resourceType =
            if(resourceJson.has("resourceType"))
                resourceJson.getString("resourceType")
            else
                null

        // The performed date is trimmed with trimDateStr when present; otherwise it stays null and
        // the fallback below applies.
        val date =
            if(resourceJson.has("performedDateTime")) {
                val temp = resourceJson.getString("performedDateTime")
                temp.trimDateStr()
            }
            else
                null

        val type =
            if(resourceJson.has("type"))
                resourceJson.getString("type")
            else
                null

        val sourceId = api.epicApi.getSourceId(resourceJson)
        val text =
            if(resourceJson.has("text")) {
                resourceJson.getString("text")
            }
            else
                null

        val shortText =
            if(resourceJson.has("shortText")) {
                resourceJson.getString("shortText")
            }
            else
                null

        val deduplicationKey =
            if(resourceJson.has("deduplicationKey")) {
                resourceJson.getString("deduplicationKey")
            }
            else
                null

        // When coding is present, both code and system must exist or getString throws.
        val coding =
            if(resourceJson.has("coding")) {
                val codingObj = resourceJson.getJSONObject("coding")
                val code = codingObj.getString("code")
                val system = codingObj.getString("system")
                Coding(system,code)
            } else
                null

        val notPerformed =
            if(resourceJson.has("notPerformed"))
                resourceJson.getBoolean("notPerformed")
            else
                null

        // fallback date when the resource has no performed date
        val procedureDate =
            if(date == null)
                "1930-01-01"
            else date

        // The date is not among the required fields because procedureDate always has a value.
        if(
            id == null || status == null || resourceType == null ||
            coding == null || type == null || text == null ||
            shortText == null || deduplicationKey == null || notPerformed == null
        ) {
            if(api.isVerbose) {Log.d("verbose", "${TAG} error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in ${resourceJson}")}
            if(api.isVerbose) Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in ${resourceJson}")
            return null
        }

        // All nine checked fields are non-null past this point. The last two Procedure arguments
        // are passed as null.
        val procedure = Procedure(id!!,sourceId,resourceType, text!!, shortText!!, procedureDate,status, coding!!, type, deduplicationKey,null,null)
        if(api.isVerbose) {Log.d("verbose", "${TAG} create() created procedure from ${resourceJson}")}
        if(api.isVerbose) Log.d(TAG, " create() created procedure from ${resourceJson}")
        return procedure


   }
}
