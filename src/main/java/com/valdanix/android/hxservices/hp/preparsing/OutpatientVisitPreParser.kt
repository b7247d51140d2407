/*
 * Scans explanation-of-benefit bundles and builds outpatient-visit records from two sources:
 * OUTPATIENT claims, and CARRIER claims whose item lines carry one of the listed place-of-service
 * codes. addOutpatientVisit walks every bundle entry, collecting OUTPATIENT resources for a second
 * pass while handling CARRIER resources at once through parseCarrierClaimForOutpatientVisit. Both
 * paths end in createOutpatientVisit. That method writes the visit to localLookupJson, its
 * diagnosis and service records to the "codes" object of lookup, and the raw resource to
 * originalMap. The npis list is handed to every FhirR2Utils provider call, so it is shared across
 * all claims processed in one call.
 */
package com.valdanix.android.hxservices.hp.preparsing

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONArray
import org.json.JSONObject

class OutpatientVisitPreParser(val api: Api) {

    private var utils = FhirR2Utils(api)

    fun addOutpatientVisit(
        bundles: MutableList<JSONObject>,
        originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject,
        npis: MutableList<String>,
        localLookupJson: JSONObject
    ) {
        // OUTPATIENT resources are only gathered here, so all carrier-derived visits are created
        // during the scan and all outpatient visits after it.
        var outpatientVisits = mutableListOf<JSONObject>()

        // lookup must contain a "codes" object or getJSONObject throws JSONException before any
        // bundle is read.
        val codes = lookup.getJSONObject("codes")
        bundles.forEach { jsonBundle ->
            if (jsonBundle.has("entry")) {
                val entry = jsonBundle.getJSONArray("entry")
                val numEobs = entry.length()
                // Skips empty entry arrays; the inclusive range 0..numEobs-1 then visits every
                // index once.
                if (numEobs - 1 >= 0) { // zero-based
                    for (eobNum in 0..numEobs - 1) {
                        val obj = entry.getJSONObject(eobNum)
                        if (obj.has("resource")) {
                            val resourceObj = obj.getJSONObject("resource")
                            val eobType = utils.getEobType(resourceObj)
                            if (eobType == "OUTPATIENT") {
                                outpatientVisits.add(resourceObj)
                            } else if (eobType == "CARRIER") {
                                parseCarrierClaimForOutpatientVisit(
                                    resourceObj,
                                    originalMap,
                                    lookup,
                                    npis,
                                    localLookupJson
                                )
                            }
                        }
                    }
                }
            }
        }

        // addedIds records distinct ids, but createOutpatientVisit runs for every collected
        // resource, so a repeated id rebuilds the visit and overwrites its entries under the same
        // keys.
        val addedIds = mutableListOf<String>()
        outpatientVisits.forEach { resourceObj ->
            val id = resourceObj.getString(OutputModelConstants.id)
            if (!addedIds.contains(id)) {
                addedIds.add(id)
            }
            createOutpatientVisit(
                id,
                resourceObj,
                npis,
                codes,
                localLookupJson,
                originalMap
            )
        }
    }

    /**
     * Returns false only when the resource has no "item" array, and by then the visit is already
     * in localLookupJson and originalMap, without services, provider_npis or facility_npi.
     * Otherwise it returns true, even when no item had a service coding.
     */
    private fun createOutpatientVisit(
        id: String,
        resourceJson: JSONObject,
        npis: MutableList<String>,
        codes: JSONObject,
        localLookupJson: JSONObject,
        originalMap: MutableMap<String, JSONObject>,
    ): Boolean {
        // For example, id "op-7" gives visit id "op-7_outpatient_visit" and, for sequence "3",
        // service id "op-7_outpatient_visit_service_seq_3".
        val ovId = "${id}_outpatient_visit"
        val eobType = utils.getEobType(resourceJson)

        val ovJson = JSONObject()
        ovJson.put(OutputModelConstants.id, ovId)
        ovJson.put("original_id", id)
        ovJson.put(OutputModelConstants.resourceType, OutputModelConstants.outpatientVisit)
        ovJson.put(OutputModelConstants.type, OutputModelConstants.outpatientVisit)
        ovJson.put(CommonConstants.claimType, eobType)

        // A set, so an NPI that comes from both the primary-provider lookup and the per-service
        // lookups appears only once in provider_npis.
        var providerRollup = mutableSetOf<String>()

        //TODO could have been attended, ordered, ...
        val primaryProviderNpi = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
        if (primaryProviderNpi != null) {
            providerRollup.add(primaryProviderNpi)
            ovJson.put("primary_npi", primaryProviderNpi)
        }

        // Principal Diagnosis
        val principalDiagnosisCoding = utils.getPrincipalDiagnosisCoding(resourceJson)
        var diagnosisId: String? = null
        if (principalDiagnosisCoding != null) {
            val diagJson = JSONObject()
            diagnosisId = "${ovId}_principal_diagnosis"
            diagJson.put(OutputModelConstants.type, "diagnosis")
            diagJson.put(OutputModelConstants.id, diagnosisId)
            diagJson.put("original_id", id)
            diagJson.put(CommonConstants.coding, principalDiagnosisCoding)
            codes.put(diagnosisId, diagJson)
            ovJson.put("principal_diagnosis", diagnosisId)

        }

        val pair = utils.addAndReturnProvider(resourceJson, npis)
        val ccwProviderSpecialty = pair.second
        val providerNpi = pair.first
        // "-1" means no provider. If a specialty is present, the NPI is written as facility_npi
        // only for the values "69" or "81" and otherwise goes to no single field. If there is no
        // specialty, it becomes provider_npi. In every non-"-1" case it joins the rollup.
        if (providerNpi != "-1") {
            val providerNpis = JSONArray()
            if (ccwProviderSpecialty != null) {
                if (ccwProviderSpecialty == "69" || ccwProviderSpecialty == "81") {
                    ovJson.put("facility_npi", providerNpi)
                }
            } else {
                ovJson.put("provider_npi", providerNpi)
            }
            providerRollup.add(providerNpi)

        }

        // Facility Npi
        val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)

        // Stored before services and the rollup are added; later puts on ovJson still reach this
        // entry because the same object is shared.
        localLookupJson.put(ovId, ovJson)

        if (!originalMap.containsKey(id)) {
            originalMap[id] = resourceJson
        }

        // OV Services
        if (!resourceJson.has("item")) return false
        val listOfItems = resourceJson.getJSONArray("item")
        val numItems = listOfItems.length()
        var foundService = false
        var outpatientVisitServices: JSONArray? = null
        for (rowNum in 0 until numItems) {
            val row = listOfItems.getJSONObject(rowNum)
            if (row.has("service")) {
                val service = row.getJSONObject("service")
                // getString throws JSONException if a row has a service but no sequence, and that
                // aborts the whole visit build.
                val sequence = row.getString("sequence")
                if (service.has(CommonConstants.coding)) {
                    val arrayCoding = service.getJSONArray(CommonConstants.coding)
                    val ovService = JSONObject()
                    val sid = "${ovId}_service_seq_${sequence}"
                    ovService.put(OutputModelConstants.type, "service")
                    ovService.put(OutputModelConstants.id, sid)
                    ovService.put("original_id", id)
                    ovService.put("sequence", sequence)
                    ovService.put(CommonConstants.coding, arrayCoding)
                    if (diagnosisId != null) {
                        ovService.put("principal_diagnosis", diagnosisId)
                    }

                    // TODO should probably look up the providerNpi again for each service sequence number
                    val primaryProviderNpi = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
                    if (primaryProviderNpi != null) {
                        providerRollup.add(primaryProviderNpi)
                        ovService.put("primary_npi", primaryProviderNpi)
                    }

                    utils.addAndReturnProvider(resourceJson, npis)

                    codes.put(sid, ovService)

                    if (!originalMap.containsKey(id)) {
                        originalMap[id] = resourceJson
                    }

                    foundService = true
                    if (outpatientVisitServices == null)
                        outpatientVisitServices = JSONArray()
                    outpatientVisitServices.put(sid)
                }
            }

        }
        // foundService is true exactly when outpatientVisitServices has been created, so a
        // non-null array is written.
        if (foundService) {
            ovJson.put("services", outpatientVisitServices)
        }

        // The rollup is written even when empty, giving an empty provider_npis array.
        val providerRollupJson = JSONArray()
        providerRollup.forEach { npi ->
            providerRollupJson.put(npi)
        }
        ovJson.put("provider_npis", providerRollupJson)

        // When present, this facility NPI replaces any facility_npi set earlier from the provider
        // specialty.
        if (facilityNpi != null) {
            ovJson.put("facility_npi", facilityNpi)
        }

        return true

    }

    // handles CARRIER claims
    private fun parseCarrierClaimForOutpatientVisit(
        resourceJsonObj: JSONObject,
        originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject,
        npis: MutableList<String>,
        localLookupJson: JSONObject
    ) {

        // Handles one CARRIER claim by scanning its item lines for a listed place-of-service code,
        // and builds a visit from the whole claim on the first match.
        val codes = lookup.getJSONObject("codes")
        val id = resourceJsonObj.getString(OutputModelConstants.id)
        if (id == "carrier-20905877493_outpatient_visit_service_seq_1") {
            Log.d("tag","xxx")
        }
        // The code list is rebuilt on every carrier claim.
        val validPlaceOfServiceCodes = buildPlaceOfServiceCodesList()

        // place of service data is held in the item key
        if (!resourceJsonObj.has("item")) return
        val listOfItems = resourceJsonObj.getJSONArray("item")
        val numItems = listOfItems.length()
        for (rowNum in 0 until numItems) {
            val line = listOfItems.getJSONObject(rowNum)
            // look for the token line_place_of_srvc_cd in hashkey
            if (line.has("servicedPeriod")) {
                val servicePeriodJson = line.getJSONObject("servicedPeriod")
                var start: String = CommonConstants.beginningOfTime
                var end: String = CommonConstants.beginningOfTime
                if (servicePeriodJson.has(CommonConstants.start)) {
                    start = servicePeriodJson.getString(CommonConstants.start)
                }
                if (servicePeriodJson.has(CommonConstants.end)) {
                    end = servicePeriodJson.getString(CommonConstants.end)
                }
                val servicePeriod = DatePeriod()
                servicePeriod.start = start
                servicePeriod.end = end
                // A line needs both a location and a sequence to be considered.
                if (line.has("locationCodeableConcept") && line.has("sequence")) {
                    val sequence = line.getString("sequence")
                    val locationCodeableConcept = line.getJSONObject("locationCodeableConcept")
                    if (locationCodeableConcept.has(CommonConstants.coding)) {
                        val arrayCoding = locationCodeableConcept.getJSONArray(CommonConstants.coding)
                        val numCodings = arrayCoding.length()
                        for (i in 0 until numCodings) {
                            val coding = arrayCoding.getJSONObject(i)
                            if (coding.has(CommonConstants.system) &&
                                coding.getString(CommonConstants.system) ==
                                "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd" &&
                                coding.has(CommonConstants.code))
                            {
                                val code = coding.getString(CommonConstants.code)
                                // A matching code triggers a visit built from the entire claim,
                                // not just this line. Because the claim has items,
                                // createOutpatientVisit returns true and the method ends. A claim
                                // with lines coded "11" and "22" therefore yields one visit, from
                                // the first match.
                                if (validPlaceOfServiceCodes.contains(code)) {
                                    val ovCandidate = createOutpatientVisit(
                                        id,
                                        resourceJsonObj,
                                        npis,
                                        codes,
                                        localLookupJson,
                                        originalMap,
                                    )
                                    if (ovCandidate) {
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds a lookup table of Place of Service Codes.
     */
    private fun buildPlaceOfServiceCodesList(): MutableList<String> {
        // Returns a new list on each call. Matching is exact string equality, so "1" does not
        // match "01".
        val list = mutableListOf<String>()
        list.add("01") // Pharmacy
        list.add("02") // Telehealth Provided Other than in Patient's Home
        list.add("03") // School
        list.add("04") // Homeless Shelter
        list.add("05") // Indian Health Service Free-standing Facility
        list.add("07") // Tribal 638 Free-standing Facility
        list.add("09") // Prison/Correctional Facility
        list.add("11") // Office
        list.add("12") // Home
        list.add("13") // Assisted Living Facility
        list.add("14") // Group Home
        list.add("15") // Mobile Unit
        list.add("16") // Temporary Lodging
        list.add("17") // Walk-in Retail Health Clinic
        list.add("18") // Place of Employment-Worksite
        list.add("19") // Off Campus-Outpatient Hospital
        list.add("22") // On Campus-Outpatient Hospital
        list.add("24") // Ambulatory Surgical Center
        list.add("25") // Birthing Center
        list.add("33") // Custodial Care Facility
        list.add("41") // Ambulance - Land
        list.add("42") // Ambulance - Air or Water
        list.add("49") // Independent Clinic
        list.add("50") // Federally Qualified Health Center
        list.add("52") // Psychiatric Facility-Partial Hospitalization
        list.add("53") // Community Mental Health Center
        list.add("55") // Residential Substance Abuse Treatment Facility
        list.add("56") // Psychiatric Residential Treatment Center
        list.add("57") // Non-residential Substance Abuse Treatment Facility
        list.add("60") // Mass Immunization Center
        list.add("62") // Comprehensive Outpatient Rehabilitation Facility
        list.add("65") // End-Stage Renal Disease Treatment Facility
        list.add("71") // Public Health Clinic
        list.add("72") // Rural Health Clinic
        return list
    }

}
