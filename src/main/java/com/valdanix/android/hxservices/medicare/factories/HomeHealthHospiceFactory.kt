/*
 * Builds a HomeHealthHospice health object from one Medicare claim, or returns null when the claim
 * does not qualify. The server object supplies the record type, and create continues only when it
 * equals the home health/hospice constant. The resource JSON supplies id, status, resource type
 * and billable period. The codes JSON supplies the principal diagnosis and the service entries
 * named in the local object, and each service is resolved through originalMap and built by
 * ServiceFactory. FhirR2Utils handles period, diagnosis, provider and organization parsing, while
 * the deprecated createOld builds a Procedure from a flat JSON object instead.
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
import com.valdanix.android.hxservices.public_models.common.HomeHealthHospice
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the Api used for FhirR2Utils, source-id lookup, ServiceFactory and the verbose-logging
 * switch.
 */
class HomeHealthHospiceFactory(var api: Api) {
    private var TAG = "HomeHealthHospiceFactory"

    /**
     * Returns null when the type differs, when no principal diagnosis is built, when no service is
     * built, or when status, resourceType, text or shortText is missing; malformed JSON surfaces
     * as JSONException.
     */
    @Throws(JSONException::class)
    fun create(
        npis: JSONObject,
        originalMap: Map<String, JSONObject>,
        codesJson: JSONObject,
        localObject: JSONObject,
        resourceJson: JSONObject,
        serverObject: JSONObject
    ): HealthObject? {

        // A fresh FhirR2Utils is made on every call, sharing this factory's Api.
        val utils = FhirR2Utils(api)

        Log.d("output", "building hha test")

        // A resource with no id reaches the !! and throws NullPointerException, before the type
        // check runs.
        val id = (if (resourceJson.has(OutputModelConstants.id)) {
            resourceJson.getString(OutputModelConstants.id)
        } else {
            null
        })!!
        // getString throws JSONException if the server object has no type at all; a present but
        // different type returns null.
        val typeFromHhh = serverObject.getString(OutputModelConstants.type)
        if (typeFromHhh != OutputModelConstants.homeHealthHospice) {
            return null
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
        // Both ends start as beginningOfTime, so a claim with no billable period, or one with only
        // a start, still yields a complete DatePeriod.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        // A null result leaves both placeholder dates in place.
        val billablePeriod=utils.getBillablePeriod(resourceJson)
        if (billablePeriod != null) {
            // The end is read only when a start is present, and keeps the placeholder when the
            // period has no end.
            if (billablePeriod.has(OutputModelConstants.start)) {
                // Dates pass through trimDateStr, unlike the Hospitalization factory, which stores
                // billable-period strings as given.
                period.start = billablePeriod.getString(OutputModelConstants.start).trimDateStr()
                if (billablePeriod.has(OutputModelConstants.end)) {
                    period.end = billablePeriod.getString(OutputModelConstants.end).trimDateStr()
                }
            }
        }

        var principalDiagnosis: Diagnosis? = null
        var text: String? = null
        var shortText: String? = null
        // The key is built from the id, so id "abc" looks up "abc_hha_principal_diagnosis".
        if (codesJson.has("${id}_hha_principal_diagnosis"))
        {
            val principalDiag = codesJson.getJSONObject("${id}_hha_principal_diagnosis")
            principalDiagnosis=utils.createDiagnosis(principalDiag)
            text=principalDiagnosis?.text
            shortText=principalDiagnosis?.shortText
        }
        // A missing key or a null from createDiagnosis both end here, so every built object has a
        // principal diagnosis.
        if (principalDiagnosis == null) {
            return null
        }

        // The source id comes from the Medicare Api, whereas createOld uses the Epic Api.
        val sourceId = api.medicareApi.getSourceId(resourceJson)

        // The list is created only when the first service is built, so zero built services leaves
        // it null and the final check returns null.
        var services: ArrayList<HealthObject>? = null
        if (localObject.has("services"))
        {
            val servicesArray = localObject.getJSONArray("services")
            for (i in 0 until servicesArray.length()) {
                // Service ids with no entry in codesJson are skipped without logging.
                val serviceId=servicesArray.getString(i)
                if (codesJson.has(serviceId)) {

                    val serviceJson = codesJson.getJSONObject(serviceId)
                    // get the original source (carrier/hhh etc) and link to it..
                    val originalId = serviceJson.getString("original_id")
                    // Entries whose original id is not in originalMap are skipped.
                    if (originalMap.containsKey(originalId)) {
                        val originalResource = originalMap[originalId]
                        if (originalResource != null) {
                            // Entries without a type are skipped.
                            if (serviceJson.has(OutputModelConstants.type)) {
                                val type = serviceJson.getString(OutputModelConstants.type)
                                val factory = ServiceFactory(api)
                                // The original resource is passed in two argument positions, and
                                // the service entry from codesJson supplies the rest.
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

        // Provider and organization are built before the completeness check, so they are computed
        // even when the call then returns null.
        val provider = utils.buildProviderFrom(npis, localObject, sourceId)
        val organization = utils.createOrganizationFrom(npis, localObject, sourceId)

        // On failure, nothing is thrown: the message is logged only in verbose mode, and control
        // falls through to return null.
        if (status == null || resourceType == null || services == null || typeFromHhh == null || text == null
            || shortText == null
        ) {
            if (api.isVerbose()) {
                Log.d("verbose",
                    "$TAG error creating hhh one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
                Log.d(TAG,
                    " error creating hhh one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
            }
        } else {
            if (id=="carrier--23756753417_loc_codeable_seq_1") {
                Log.d(TAG,"stop")
            }
            // id fills two argument positions, and services is non-null here because of the check
            // above.
            val HomeHealthHospice = HomeHealthHospice(
                id,
                sourceId,
                typeFromHhh,
                principalDiagnosis,
                services,
                text,
                shortText,
                status,
                resourceType,
                period,
                id,
                provider,
                organization)
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG create() created hhh test from $resourceJson")
                Log.d(TAG, " create() created hhh test from $resourceJson")
            }
            return HomeHealthHospice
        }
        return null
    }

    /**
     * Builds a Procedure from top-level keys of one JSON object; every field except
     * performedDateTime is required.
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
        // The performed date is trimmed when present; when absent, it falls back to the fixed date
        // below.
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
        // The source id here comes from the Epic Api.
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
        // A coding object missing code or system throws JSONException.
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
