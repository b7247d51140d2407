/*
 * Turns one claim line item into a Service health object by joining several JSON inputs. The
 * server summary object gives the item's sequence number, diagnosis codes and provider NPI, which
 * are looked up in codesJson, npis and the claim resource's item array. Dates come from the
 * matched item, or from the resource's billablePeriod when the item has none. create() returns
 * null instead of a partial object when the sequence, the matching item or a required field is
 * missing. The deprecated createOld builds a Procedure from one flat resource instead.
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
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Service
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * api supplies the verbose flag, the medicareApi and epicApi source-id lookups, and the context
 * handed to each FhirR2Utils built in create().
 */
class ServiceFactory(var api: Api) {

    /**
     * Used as the log tag and as a prefix inside messages sent to the "verbose" tag.
     */
    private var TAG = "ServiceFactory"

    /**
     * create() builds a Service from a medicare record item matched by sequence number
     */

    fun create(
        npis: JSONObject,
        localObj: JSONObject,
        codesJson: JSONObject,
        resourceJson: JSONObject,
        serverObject: JSONObject
    ): HealthObject? {
        // A fresh helper is built on every call from the same api, so nothing is shared between
        // calls through it.
        val fhirR2Utils = FhirR2Utils(api)

        Log.d("output", "building service")

        // id is read before the sequence check so the abort message can name it; it may be null
        // here and is rejected later.
        val id = if (serverObject.has(OutputModelConstants.id)) serverObject.getString(OutputModelConstants.id) else null
        // Without a sequence number there is no way to pick the matching line item, so the build
        // stops; the reason is only logged in verbose mode.
        if (!serverObject.has("sequence")) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG no sequence number create() for id=$id")
                Log.d(TAG, "no sequence number aborting create() for id=$id")
            }
            return null
        }
        // org.json getInt throws JSONException if the value cannot be read as a number, so a
        // non-numeric sequence fails rather than returning null.
        val sequence = serverObject.getInt("sequence")

        // GET DIAGNOSIS
        var principalDiagnosis: Diagnosis? = null
        if (serverObject.has("principal_diagnosis")) {
            val principalCode = serverObject.getString("principal_diagnosis")
            // An unknown code leaves this diagnosis null without any log; diagnoses are optional
            // and are not part of the required-field check below.
            if (codesJson.has(principalCode)) {
                val jsondiag = codesJson.getJSONObject(principalCode)
                principalDiagnosis = fhirR2Utils.createDiagnosis(
                    jsondiag, OutputModelConstants.principal
                )
            }
        }
        var admittingDiagnosis: Diagnosis? = null
        if (serverObject.has("admitting_diagnosis")) {
            val admittingCode = serverObject.getString("admitting_diagnosis")
            if (codesJson.has(admittingCode)) {
                val jsondiag = codesJson.getJSONObject(admittingCode)
                admittingDiagnosis = fhirR2Utils.createDiagnosis(
                    jsondiag, OutputModelConstants.admitting
                )
            }
        }

        // getSequenceObjInItemsArray helper fn finds correct 'item' object by sequence #
        val items = resourceJson.getJSONArray("item")
        // Returns the element of item whose sequence equals the server object's, or null, in which
        // case create() stops without logging.
        val sequenceObjGetValueFromKey = fhirR2Utils.getSequenceObjInItemsArray(items, sequence)
        if (sequenceObjGetValueFromKey == null) {
            return null
        }
        // GET DATES
        val period = DatePeriod()
        // Both ends start at beginningOfTime and keep that value whenever the chosen source lacks
        // a start or an end.
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime

        // Precedence is servicedDate, then servicedPeriod, then the resource's billablePeriod; a
        // single servicedDate fills both ends, giving a one-day period, and is stored without
        // trimDateStr.
        if (sequenceObjGetValueFromKey.has("servicedDate")) {
            val serviceDate = sequenceObjGetValueFromKey.getString("servicedDate")
            period.start = serviceDate
            period.end = serviceDate
        } else if
        (sequenceObjGetValueFromKey.has("servicedPeriod")) {
            val servicedPeriod = sequenceObjGetValueFromKey.getJSONObject("servicedPeriod")
            if (servicedPeriod.has(OutputModelConstants.end)) {
                val end = servicedPeriod.getString(OutputModelConstants.end)
                period.end = end.trimDateStr()
            }
            if (servicedPeriod.has(OutputModelConstants.start)) {
                val start = servicedPeriod.getString(OutputModelConstants.start)
                period.start = start.trimDateStr()
            }
        } else {
            //utilize billable period in the absence of procedure dates
            val billablePeriod = resourceJson.getJSONObject("billablePeriod")
            if (billablePeriod.has(OutputModelConstants.end)) {
                val end = billablePeriod.getString(OutputModelConstants.end)
                period.end = end.trimDateStr()
            }
            if (billablePeriod.has(OutputModelConstants.start)) {
                val start = billablePeriod.getString(OutputModelConstants.start)
                period.start =
                    start.trimDateStr()
            }
        }

        // OTHER FIELDS
        val sourceId = api.medicareApi.getSourceId(resourceJson)
        val status = if (resourceJson.has(OutputModelConstants.status)) resourceJson.getString(OutputModelConstants.status) else null
        val resourceType = if (resourceJson.has(OutputModelConstants.resourceType)) resourceJson.getString(OutputModelConstants.resourceType) else null
        val type = if (serverObject.has(OutputModelConstants.type)) serverObject.getString(OutputModelConstants.type) else null

        // decodedObject is required in the same way: getJSONObject throws if it is missing, unlike
        // the has-guarded fields read from it.
        val decodedObject = serverObject.getJSONObject("decodedObject")
        val text = if (decodedObject.has(OutputModelConstants.text)) decodedObject.getString(OutputModelConstants.text) else null
        val shortText = if (decodedObject.has(OutputModelConstants.shortText)) decodedObject.getString(OutputModelConstants.shortText) else null
        val deduplicationKey = if (decodedObject.has(OutputModelConstants.deduplicationKey)) decodedObject.getString(OutputModelConstants.deduplicationKey) else null

        // GET CODING
        var coding: Coding? = null
        // Once coding is present, both code and system must be present too, since getString throws
        // for a missing key.
        if (serverObject.has(CommonConstants.coding)) {
            val codingObj = serverObject.getJSONObject(CommonConstants.coding)
            val code = codingObj.getString(CommonConstants.code)
            val system = codingObj.getString(CommonConstants.system)
            coding = Coding(
                system, code
            )
        }

        // GET PROVIDER, could be NPI-1 or NPI-2
        var provider: Provider? = null
        var organization: Organization? = null
        // NPI-1 builds a Provider and NPI-2 an Organization, so at most one is set. For example
        // provider_npi "123" with npis {"123": {"enumerationType": "NPI-2"}} yields only an
        // organization. Any other type, a missing enumerationType or an NPI absent from npis
        // leaves both null, and the check below then rejects the service.
        if (serverObject.has("provider_npi")) {
            val npi = serverObject.getString("provider_npi")
            if (npis.has(npi)) {
                val npiObj = npis.getJSONObject(npi)
                if (npiObj.has("enumerationType")) {
                    val enumerationType = npiObj.getString("enumerationType")
                    if (enumerationType == "NPI-1") {
                        provider = fhirR2Utils.buildProvider(npiObj, sourceId)
                    } else if (enumerationType == "NPI-2") {
                        organization = fhirR2Utils.buildOrganization(npiObj, sourceId)
                    }
                }
            }
        }

        // At least one of provider or organization is required; the diagnoses and the period are
        // never checked, since they are optional or always set.
        if (id === null || status === null || (provider === null && organization === null)
            || resourceType === null || coding === null || type === null
            || text === null || shortText === null
            || deduplicationKey === null
        ) {
            if (api.isVerbose) {
                Log.d(
                    "verbose", TAG + " error creating procedure" +
                            " one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed" +
                            " was null in " + resourceJson
                )
                Log.d(
                    TAG, " error creating procedure" +
                            " one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed" +
                            " was null in " + resourceJson
                )
            }
            return null
        }

        // GET OTHER_DIAGNOSIS
        val otherDiagnosis = fhirR2Utils.buildOtherDiagnosis(codesJson, serverObject, sourceId)

        // Service takes its arguments by position, so this order must match its constructor
        // exactly.
        val service =
            Service(
                id, sourceId,
                principalDiagnosis, admittingDiagnosis,
                otherDiagnosis,
                resourceType,
                text, shortText,
                period,
                status,
                coding, type, deduplicationKey,
                provider, organization
            )

        // Success, like the errors above, is logged twice under both tags, and only when verbose
        // is on.
        if (api.isVerbose) {
            Log.d("verbose", "$TAG create() created service from $resourceJson")
            Log.d(TAG, " create() created service from $resourceJson")
        }
        return service
    }


    /**
     * createOld( ) builds a Procedure using the Epic source id
     */
    @Deprecated("old")
    fun createOld(resourceJson: JSONObject): HealthObject? {
        Log.d("output", "building procedure")
        // Unlike create(), every field is read straight from the one resource object under literal
        // keys, with no item or NPI lookup.
        val id = if (resourceJson.has("id")) resourceJson.getString("id") else null
        val status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        // The performed date is trimmed with the same trimDateStr used for periods in create().
        var date = if (resourceJson.has("performedDateTime")) resourceJson.getString("performedDateTime") else null
        if (date != null) date = date.trimDateStr()
        val type = if (resourceJson.has("type")) resourceJson.getString("type") else null
        // The source id comes from epicApi here, not from medicareApi as in create().
        val sourceId = api.epicApi.getSourceId(resourceJson)
        val text = if (resourceJson.has("text")) resourceJson.getString("text") else null
        val shortText = if (resourceJson.has("shortText")) resourceJson.getString("shortText") else null
        val deduplicationKey = if (resourceJson.has("deduplicationKey")) resourceJson.getString("deduplicationKey") else null
        var coding: Coding? = null
        if (resourceJson.has("coding")) {
            val codingObj = resourceJson.getJSONObject("coding")
            val code = codingObj.getString("code")
            val system = codingObj.getString("system")
            coding = Coding(
                system, code
            )
        }
        // getBoolean throws JSONException if the value cannot be read as a boolean; an absent key
        // gives null, which the check below rejects.
        val notPerformed = if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null
        // A missing date is replaced by this fixed value, so the date alone never causes a
        // rejection.
        if (date === null) date = "1930-01-01"
        // All listed fields must be present; unlike create(), there is no provider or organization
        // requirement.
        if (id === null || status === null || resourceType === null || coding === null || type === null
            || text === null || shortText === null || deduplicationKey === null || notPerformed === null
        ) {
            if (api.isVerbose) {
                Log.d(
                    "verbose", TAG + " error creating procedure" +
                            " one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed" +
                            " was null in " + resourceJson
                )
                Log.d(
                    TAG, " error creating procedure" +
                            " one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed" +
                            " was null in " + resourceJson
                )
            }
            return null
        }
        val procedure = Procedure(
            id, sourceId, resourceType, text, shortText,
            date, status, coding, type, deduplicationKey, null, null
        )
        if (api.isVerbose) {
            Log.d("verbose", "$TAG create() created procedure from $resourceJson")
            Log.d(TAG, " create() created procedure from $resourceJson")
        }
        return procedure
    }
}
