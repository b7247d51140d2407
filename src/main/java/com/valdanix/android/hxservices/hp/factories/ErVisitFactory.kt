/*
 * Builds an HxErVisit from a local object, a FHIR resource, a codes lookup table and a server
 * object. Dates come from the resource's billable period. Diagnoses are resolved by looking up, in
 * codesJson, the code keys named in the local object. Each listed service code is resolved through
 * codesJson and originalMap and built by ServiceFactory. create() returns null when the type is
 * not ervisit, when neither diagnosis resolves, or when id, status, resourceType, provider or
 * services is missing, so a returned visit always has at least one service.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONObject

class ErVisitFactory (var api: Api) {
    private var TAG = ErVisitFactory::class.java.simpleName
    /**
     * The parameter order differs from DiagnosticTestFactory.create: originalMap comes before
     * codesJson here.
     */
    fun create(
            npis: JSONObject, originalMap: MutableMap<String, JSONObject>, codesJson: JSONObject, localObject: JSONObject, resourceJson: JSONObject
        , serverObject: JSONObject): HealthObject? {
        val utils = FhirR2Utils(api)
        Log.d("output", "building ErVisit test")

        // Unlike DiagnosticTestFactory, the id is taken from resourceJson, and the same id is also
        // used as deduplicationKey.
        val id = if (resourceJson.has(OutputModelConstants.id)) resourceJson.getString(
            OutputModelConstants.id) else null
        val sourceId = api.medicareApi.getSourceId(resourceJson)
        // type is read without a has() check, so a local object without a type throws
        // JSONException rather than returning null.
        val type = localObject.getString(OutputModelConstants.type)
        if (type != OutputModelConstants.ervisit) return null

        val status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        val period = com.valdanix.android.hxservices.public_models.common.DatePeriod()
        period.start = CommonConstants.beginningOfTime

        period.end = CommonConstants.beginningOfTime

        // billable period = date period
        val billablePeriod = utils.getBillablePeriod(resourceJson)
        if (billablePeriod != null) {
            // Start and end are each tested for; a missing end leaves period.end at its default.
            if (billablePeriod.has(OutputModelConstants.start)) {
                 val s = billablePeriod.getString(OutputModelConstants.start)
                 period.start = s.trimDateStr()
                 // end is read only inside the start branch. A billable period with an end but no
                 // start therefore leaves both ends at beginningOfTime.
                 if (billablePeriod.has(OutputModelConstants.end)) {
                     val e = billablePeriod.getString(OutputModelConstants.end)
                     period.end = e.trimDateStr()
                 }
            }
        }


        // otherDiagnosis is built from serverObject and codesJson whether or not the principal or
        // admitting diagnosis resolves. It is passed to the visit unchecked.
        val otherDiagnosis  = utils.buildOtherDiagnosis(codesJson,serverObject,sourceId)

        // principal diagnosis
        val principalDiagnosis1: String? = if (localObject.has("principal_diagnosis")) {
            localObject.getString("principal_diagnosis")
        } else {
            null
        }

        //admitting_diagnosis
        val admittingDiagnosis1: String? = if (localObject.has("admitting_diagnosis")) {
            localObject.getString("admitting_diagnosis")
        } else {
            null
        }

        // Resolution takes two steps: the local object names a key, and codesJson maps that key to
        // a code object that createDiagnosis turns into a Diagnosis tagged principal. If
        // "principal_diagnosis" is "k1" but codesJson has no "k1", the result is null, just as
        // when the key is absent.
        val principalDiagnosis: Diagnosis? = if (principalDiagnosis1 != null) {
            if (codesJson.has(principalDiagnosis1)) {
                codesJson.getJSONObject(principalDiagnosis1).let {obj->
                    val d = utils.createDiagnosis(obj,OutputModelConstants.principal)
                    d
                }
            } else {
                null
            }
        } else {
            null
        }

        val admittingDiagnosis: Diagnosis? = if (admittingDiagnosis1 != null) {
            if (codesJson.has(admittingDiagnosis1)) {
                codesJson.getJSONObject(admittingDiagnosis1).let {obj->
                    val d = utils.createDiagnosis(obj,OutputModelConstants.admitting)
                    d
                }
            } else {
                null
            }
        } else {
            null
        }


        var diagnosisText =""
        var diagnosisShort = ""

        // text comes from the principal diagnosis, else from the admitting one; without either there is no visit
        (if (principalDiagnosis != null) {
            // The assignment branch evaluates to Unit, not null, so the ?: after it fires only
            // when principalDiagnosis is null. Inside run the same pattern makes return null leave
            // create() when admittingDiagnosis is also null.
            diagnosisText = principalDiagnosis.text
            diagnosisShort = principalDiagnosis.shortText
        } else {
            null
        }) ?:
        run {

            (if (admittingDiagnosis != null) {
                diagnosisText = admittingDiagnosis.text
                diagnosisShort = admittingDiagnosis.shortText
            } else {
                null
            }) ?: return null
        }




       // services
        var services: ArrayList<HealthObject>? = null
        // A service code is skipped silently if it is not in codesJson, if its original_id is not
        // in originalMap, or if its code object has no type. A code object without "original_id"
        // throws instead. If no service is built, services stays null and the visit is rejected
        // below. For example, ["a","b"] where only "a" resolves gives a list of one service.
        if (localObject.has("services")) {
            val servcieCodesArray = localObject.getJSONArray("services")

            for (i in 0 until servcieCodesArray.length()) {
                val serviceCode = servcieCodesArray.getString(i)

                if (codesJson.has(serviceCode)) {
                    codesJson.getJSONObject(serviceCode).let{serviceCodeObj->
                        val serviceCodeOriginalId = serviceCodeObj.getString("original_id")
                        if (originalMap.containsKey(serviceCodeOriginalId)) {
                            originalMap.get(serviceCodeOriginalId)?.let {
                                if (serviceCodeObj.has(OutputModelConstants.type)) {
                                    serviceCodeObj.getString(OutputModelConstants.type)

                                    // The object found in originalMap is passed as both the second
                                    // and the fourth argument, with the code object last.
                                    ServiceFactory(api).create(npis, it,codesJson,it,serviceCodeObj)?.let { service ->
                                        if (services == null) {
                                            services= ArrayList<HealthObject>()
                                        }
                                        services?.add(service)
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        //provider
        val provider = utils.buildProviderFrom(npis,serverObject,sourceId)

        // organization
        val organization = utils.createOrganizationFrom(npis, localObject,sourceId)

        // Here the provider is built from serverObject, unlike DiagnosticTestFactory, which uses
        // localObject, and it must be non-null. organization and otherDiagnosis are not checked.
        if (id == null || status == null || provider == null || resourceType == null ||
            services == null) {
                if (api.isVerbose()) {
                    Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding," +
                            "type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                    Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding," +
                            "type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                }
            return null
        }

        var admittingDiagnosisFinal: Diagnosis? = null
        if (admittingDiagnosis != null) {
            admittingDiagnosisFinal = admittingDiagnosis
        }
        var principalDiagnosisFinal: Diagnosis? = null
        if (principalDiagnosis != null) {
            principalDiagnosisFinal = principalDiagnosis
        }


        // Either diagnosis may be null individually, but the fallback above guarantees at least
        // one was found. text and shortText come from the one that was used.
        val visit = com.valdanix.android.hxservices.public_models.common.HxErVisit(id= id, deduplicationKey = id, type = type,
                sourceId = sourceId, text = diagnosisText, shortText = diagnosisShort,
                resourceType = resourceType, period = period, provider = provider,
                organization = organization,
                principalDiagnosis = principalDiagnosisFinal,
                admittingDiagnosis = admittingDiagnosisFinal,
                otherDiagnosis = otherDiagnosis,
                services = services)


        if (api.isVerbose()) {
            Log.d("verbose", "$TAG create() created ervisit from $resourceJson")
            Log.d(TAG," create() created ervisit from $resourceJson")
        }
       return visit
    }
}
