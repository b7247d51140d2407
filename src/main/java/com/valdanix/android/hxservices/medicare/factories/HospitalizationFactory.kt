/*
 * Builds a Hospitalization health object from a Medicare claim. It reads identity and type from
 * the local object, status and billable period from the resource JSON, and text fields and the
 * deduplication key from the local object's decodedObject. The codes JSON supplies admitting,
 * principal and other diagnoses plus service entries, and each service is resolved through
 * originalMap and built by ServiceFactory. The call returns null when the decoded object is
 * missing, when neither diagnosis is found, or when a required field or the provider is missing. A
 * private helper builds procedures with ProcedureFactory, and a deprecated createOld builds a
 * Procedure from flat JSON.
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
import com.valdanix.android.hxservices.public_models.common.Hospitalization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONException
import org.json.JSONObject

/**
 * A single FhirR2Utils instance is shared by every create call on the same factory.
 */
class HospitalizationFactory(var api: Api) {
    private val utils=FhirR2Utils(api)
    private var TAG="HospitalizationFactory"

    /**
     * status, organization, either diagnosis (but not both), services and otherDiagnoses may be
     * null in the result; id, resourceType, type, text, shortText, deduplicationKey and provider
     * may not.
     */
    @Throws(JSONException::class)
    fun create(
        originalMap: Map<String, JSONObject>,
        bundlesJson: List<JSONObject>,
        npis: JSONObject,
        localObject: JSONObject,
        resourceJson: JSONObject,
        codesJson: JSONObject
    ): HealthObject? {
        Log.d("output", "building hospitalization")
        // id, resourceType and type come from the local object, while status comes from the
        // resource JSON.
        val id = if (localObject.has(OutputModelConstants.id)) {
            localObject.getString(OutputModelConstants.id)
        } else {
            null
        }
        val resourceType = if (localObject.has(OutputModelConstants.resourceType)) {
            localObject.getString(OutputModelConstants.resourceType)
        } else {
            null
        }
        val status = if (resourceJson.has(OutputModelConstants.status)) {
            resourceJson.getString(OutputModelConstants.status)
        } else {
            null
        }
        // Falls back to "Unknown" when there is no care service or it has no id, so sourceId is
        // never null.
        val sourceId: String = api.medicareApi.careService?.id ?: {
            "Unknown"
        }()

        // Without a decodedObject, the call returns null before any diagnosis or service work.
        val decodedObject = if (localObject.has("decodedObject")) {
            localObject.getJSONObject("decodedObject")
        } else {
            null
        } ?: return null

        // text, shortText and deduplicationKey all come from the decoded object, not the resource.
        val text = if (decodedObject.has(OutputModelConstants.text)) {
            decodedObject.getString(OutputModelConstants.text)
        } else {
            null
        }
        val shortText = if (decodedObject.has(OutputModelConstants.shortText)) {
            decodedObject.getString(OutputModelConstants.shortText)
        } else {
            null
        }
        val deduplicationKey = if (decodedObject.has(OutputModelConstants.deduplicationKey)) {
            decodedObject.getString(OutputModelConstants.deduplicationKey)
        } else {
            null
        }
        val type = if (localObject.has(OutputModelConstants.type)) {
            localObject.getString(OutputModelConstants.type)
        } else {
            null
        }


        // Diagnosis keys derive from the id: id "h1" gives "h1_admitting_diagnosis" and
        // "h1_principal_diagnosis"; a null id gives "null_admitting_diagnosis" through string
        // templating.
        val diagId = "${id}_admitting_diagnosis"
        var admittingDiagnosis: Diagnosis? = null
        if (codesJson.has(diagId)) {
            val diagnosis = codesJson.getJSONObject(diagId)
            admittingDiagnosis = utils.createDiagnosis(diagnosis,OutputModelConstants.admitting)
        }
        val diagPrincipalId = "${id}_principal_diagnosis"
        var principalDiagnosis: Diagnosis? = null
        if (codesJson.has(diagPrincipalId)) {
            val diagPrincipal = codesJson.getJSONObject(diagPrincipalId)
            principalDiagnosis=utils.createDiagnosis(diagPrincipal,OutputModelConstants.principal)
        }
        // One diagnosis is enough; for example, a claim with only an admitting diagnosis is still
        // built, with a null principal.
        if (principalDiagnosis ==null && admittingDiagnosis == null) {
            return null
        }
        // Dates default to beginningOfTime and are copied from billablePeriod unchanged, without
        // trimDateStr.
        var period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        var billablePeriod = CommonConstants.beginningOfTime
        // getJSONObject throws JSONException if billablePeriod is present but not an object.
        if (resourceJson.has("billablePeriod")) {
            val billablePeriodJson = resourceJson.getJSONObject("billablePeriod")
            if (billablePeriodJson.has(OutputModelConstants.start)) {
                period.start = billablePeriodJson.getString(OutputModelConstants.start)
            }
            // Start and end are read independently here, so an end-only period keeps the
            // placeholder start.
            if (billablePeriodJson.has(OutputModelConstants.end)) {
                period.end = billablePeriodJson.getString(OutputModelConstants.end)
            }
        }
        // period1 is a separate DatePeriod with the same start and end, and it is the one passed
        // to Hospitalization.
        val period1= DatePeriod()
        period1.start=period.start
        period1.end=period.end

        // provider is required below; organization may be null and is passed through.
        val provider=utils.buildProviderFrom(npis,localObject, sourceId)
        val organization=utils.createOrganizationFrom(npis, localObject, sourceId)

        // Unlike the home health factory, an empty service list does not block creation; services
        // stays null when none are built.
        var services: ArrayList<HealthObject>? = null
        if (localObject.has("services"))
        {
            val servicesArray = localObject.getJSONArray("services")
            for (i in 0 until servicesArray.length()) {
                val serviceId=servicesArray.getString(i)
                // Service ids not present in codesJson are skipped.
                if (codesJson.has(serviceId)) {

                    val serviceJson = codesJson.getJSONObject(serviceId)
                    // get the original source (carrier/hh etc) and link to it..
                    val originalId = serviceJson.getString("original_id")
                    if (originalMap.containsKey(originalId)) {
                        val originalResource = originalMap[originalId]
                        if (originalResource != null) {
                            // Entries without a type are skipped, and the original resource fills
                            // two argument positions of ServiceFactory.create.
                            if (serviceJson.has(OutputModelConstants.type)) {
                                val type = serviceJson.getString(OutputModelConstants.type)
                                val factory = ServiceFactory(api)
                                val service = factory.create(
                                    npis, originalResource, codesJson, originalResource, serviceJson)
                                if (service != null) {
                                    if (services == null) {
                                        services = arrayListOf()
                                    }
                                    services.add(service)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Other diagnoses are built from the codes JSON for the local object and are passed
        // through as returned.
        val otherDiagnoses=utils.buildOtherDiagnosis(codesJson,localObject, sourceId)

        // status may be null here. A local object with no resourceType returns null.
        return if (id == null ||
            resourceType == null ||
            type == null ||
            deduplicationKey == null ||
            shortText == null ||
            provider == null ||
            text == null
        ) {
            null
        } else {
            Hospitalization(
                id, text, shortText, principalDiagnosis, admittingDiagnosis,
                sourceId,
                status, resourceType!!,period1,provider, organization,
                type, otherDiagnoses, services, deduplicationKey)
        }
    }

    /**
     * Collects procedures listed under the hospitalization's "procedures" array. An entry is built
     * only if it has an id that appears both in parsedJson and in originalMap, and
     * ProcedureFactory receives the original resource and the parsed entry. The result is null
     * when the array is absent or no procedure is built.
     */
    private fun parseProceduresForHospitalizations(npis: JSONObject, originalMap: Map<String, JSONObject>, hospitalization: JSONObject, bundles: List<JSONObject>, parsedJson: JSONObject): List<HealthObject>? {
        var procedures: ArrayList<HealthObject>? = null

        if (hospitalization.has("procedures"))
        {
            val procs = hospitalization.getJSONArray("procedures")
            for (i in 0 until procs.length()) {
                val procedureJson=procs.getJSONObject(i)
                if (procedureJson.has("id")) {
                    val idToUse=procedureJson.getString("id")
                    if (parsedJson.has(idToUse)) {
                        val procObjJson = parsedJson.getJSONObject(idToUse)
                        if (originalMap.containsKey(idToUse)) {
                            val originalResource = originalMap[idToUse]
                            if (originalResource != null) {
                                val factory = ProcedureFactory(api)
                                val procedure = factory.create(npis, originalResource, procObjJson)
                                if (procedure != null) {
                                    if (procedures == null) {
                                        procedures = arrayListOf()
                                    }
                                    procedures.add(procedure)
                                }
                            }
                        }
                    }
                }
            }
            // This log line is written after the loop whenever the procedures array exists, even
            // if no procedure was built.
            Log.d(TAG, "procedures")
        }
        return procedures
    }

    /**
     * Builds a Procedure from top-level keys of one JSON object; every field except
     * performedDateTime is required, and a missing one logs in verbose mode and returns null.
     */
    @Deprecated("old")
    @Throws(JSONException::class)
    fun createOld(
        resourceJson: JSONObject
    ): HealthObject? {

        Log.d("output", "building procedure")
        val id = if (resourceJson.has("id")) {
            resourceJson.getString("id")
        } else {
            null
        }
        val status = if (resourceJson.has("status")) {
            resourceJson.getString("status")
        } else {
            null
        }
        val resourceType = if (resourceJson.has("resourceType")) {
            resourceJson.getString("resourceType")
        } else {
            null
        }
        val date = if (resourceJson.has("performedDateTime")) {
            val performedDate = resourceJson.getString("performedDateTime")
            performedDate.trimDateStr()
        } else {
            null
        }
        val type = if (resourceJson.has("type")) {
            resourceJson.getString("type")
        } else {
            null
        }
        // The source id here comes from the Epic Api, not the Medicare care service used by
        // create.
        val sourceId = api.epicApi.getSourceId(resourceJson)
        val text =
            if (resourceJson.has("text")) {
                resourceJson.getString("text")
            } else {
                null
            }
        val shortText = if (resourceJson.has("shortText")) {
            resourceJson.getString("shortText")
        } else {
            null
        }
        val deduplicationKey = if (resourceJson.has("deduplicationKey")) {
            resourceJson.getString("deduplicationKey")
        } else {
            null
        }
        // A coding object missing code or system throws JSONException rather than returning null.
        val coding = if (resourceJson.has("coding")) {
            val codingJson = resourceJson.getJSONObject("coding")
            val code = codingJson.getString("code")
            val system = codingJson.getString("system")
            Coding(system, code)
        } else {
            null
        }
        // notPerformed must be present for the check below, yet its value is not passed to the
        // Procedure.
        val notPerformed = if (resourceJson.has("notPerformed")) {
            resourceJson.getBoolean("notPerformed")
        } else {
            null
        }

        val systemDate = "1930-01-01"

        // A missing performedDateTime becomes "1930-01-01", so the date never causes a null
        // result.
        val performedDate = date ?: systemDate


        if (id == null || status == null || resourceType == null
            || coding == null || type == null || text == null
            || shortText == null || deduplicationKey == null
            || notPerformed == null
        ) {
            if (api.isVerbose()) {
                Log.d("verbose",
                    "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
                Log.d(TAG,
                    " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
            }
        } else {
            // The last two Procedure arguments are always null here.
            val procedure = Procedure(
                id, sourceId, resourceType, text, shortText, performedDate,
                status, coding, type, deduplicationKey, null, null)
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG create() created procedure from $resourceJson")
                Log.d(TAG, " create() created procedure from $resourceJson")
            }
            return procedure
        }
        return null
    }


}
