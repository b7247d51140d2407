/*
 * Derives emergency-visit records from claim bundles. Each inpatient or outpatient claim with a
 * complete billable period becomes an ER visit. Carrier claims whose line items carry
 * place-of-service code 20 or 23 are either attached to a visit whose period contains theirs or
 * turned into ER visits of their own. addErVisits does this in two passes over the same bundles
 * and reads claim fields through FhirR2Utils. All output goes into caller-owned structures: visits
 * into localLookupJson, diagnosis and service objects into the codes object inside lookup, source
 * claims into originalMap, and NPIs through npis. Nothing is returned, and failed JSON lookups
 * surface as JSONException.
 */
package com.valdanix.android.hxservices.hp.preparsing

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps only the api and a FhirR2Utils built from it; every result of addErVisits is written into
 * the structures the caller passes in.
 */
class ErVisitPreParser(val api: Api) {
    /**
     * Claim type, billable period, diagnosis codings and provider or facility NPIs are read
     * through this helper, while ids, items and place-of-service codings are read straight from
     * the JSON.
     */
    private var utils: FhirR2Utils = FhirR2Utils(api)

    /**
     * Expects each bundle to hold claims under entry[].resource and lookup to contain a codes
     * object; getJSONObject throws otherwise. The diagnosis and service objects are written into
     * that codes object, so the caller's lookup sees them. In this method's own code, every write
     * to originalMap is guarded by containsKey, so the first claim stored for an id is kept. npis
     * is handed to each utils call that adds provider or facility NPIs. localLookupJson receives
     * one visit per accepted claim, keyed by the claim id plus _ervisit.
     */
    @Throws(JSONException::class)
    fun addErVisits(
        bundles: List<JSONObject>,
        originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject,
        npis: MutableList<String>,
        localLookupJson: JSONObject
    ) {

        //Now iterate through the bundles and find inpatient or outpatient eobs for erVisit
        val codes = lookup.getJSONObject("codes")

        // Collected in bundle and entry order. A claim present in several bundles is added once
        // per occurrence, so its visit is built again and the later puts replace the earlier
        // objects under the same ids.
        val erEobs = ArrayList<JSONObject>()
        bundles.forEach { bundle ->
            if (bundle.has("entry")) {
                val entries = bundle.getJSONArray("entry")
                val count = entries.length()
                for (i in 0 until count) {
                    val entry = entries.getJSONObject(i)
                    if (entry.has("resource")) {
                        val resource = entry.getJSONObject("resource")

                        // Any resource whose type is neither INPATIENT nor OUTPATIENT is ignored
                        // in this pass; carrier claims are scanned later, once per ER visit.
                        val eobType = utils.getEobType(resource!!)
                        if (eobType == "INPATIENT" || eobType == "OUTPATIENT") {
                            // getString throws JSONException when the id key is missing, so a
                            // candidate claim without an id ends the whole call instead of being
                            // skipped.
                            if (resource.getString(OutputModelConstants.id) != null) {
                                erEobs.add(resource)
                            }
                        }
                    }
                }
            }
        }

        // allCarrierIDs gathers every carrier claim with a place-of-service 20 or 23 line.
        // newCarrierIds holds the subset whose period fell inside some visit's period. After the
        // first pass their difference becomes unuseCarrierIds, the carriers that get visits of
        // their own.
        val unuseCarrierIds = mutableListOf<String>()
        val allCarrierIDs = mutableListOf<String>()
        val newCarrierIds = mutableListOf<String>()
        //process er visits and store ids
        val originalClaimIds = mutableListOf<String>()
        // Builds one ER visit per candidate claim. A claim with no billable period, or with a
        // period lacking start or end, produces nothing. It also skips the carrier scan, so
        // carriers can only attach to visits that have a full period.
        erEobs.forEach { eob ->
            val originalId = eob.getString(OutputModelConstants.id)

            if (!originalClaimIds.contains(originalId)) {
                originalClaimIds.add(originalId)
            }
            // For a claim with id inpatient-7 the visit id is inpatient-7_ervisit. The diagnosis
            // ids below extend this id, while service ids are built from originalId directly.
            val erVisitId = originalId + "_ervisit"

            val eobPeriod = utils.getBillablePeriod(eob)
            // Skips only this claim; the labelled return continues forEach with the next one.
            if (eobPeriod == null) {
                return@forEach
            }
            // Both keys must be present, because start and end later bound the window that carrier
            // periods have to fit inside.
            if (eobPeriod.has(OutputModelConstants.start) && eobPeriod.has(OutputModelConstants.end)) {

                val eobType = utils.getEobType(eob)

                val erVisit = JSONObject()
                erVisit.put(OutputModelConstants.id, erVisitId)
                erVisit.put("original_id", originalId)
                // Passes the shared codes object to the helper and stores the returned list on the
                // visit as it is. Unlike on carrier services, an empty list is not filtered out. A
                // null result leaves the key absent, since JSONObject.put with null removes it.
                val odiag = utils.buildOtherDiagnosisList(eob, codes!!)
                erVisit.put("other_diagnosis", odiag)
                erVisit.put(
                    OutputModelConstants.resourceType,
                    OutputModelConstants.resourceType_ErVisit
                )
                erVisit.put(OutputModelConstants.type, OutputModelConstants.ervisit)
                erVisit.put(CommonConstants.claimType, eobType)

                // Declared var because each service item below reassigns it from the same claim. A
                // null result leaves provider_npi unset on the visit.
                var providerNpi = utils.addAndReturnPrimaryProviderNpi(eob, npis)
                // mutableSetOf gives an insertion-ordered set, so unique_providers lists each NPI
                // once, in first-seen order: primary provider, then this claim's provider, then
                // per-item and carrier NPIs.
                val allNpis = mutableSetOf<String?>()
                if (providerNpi != null) {
                    allNpis.add(providerNpi)
                    erVisit.put("provider_npi", providerNpi)
                }

                var principalDiagnosisId: String? = null

                // A principal diagnosis becomes its own entry in codes. The visit holds only its
                // id, which the service objects below also reference.
                val principalDiagnosisCoding = utils.getPrincipalDiagnosisCoding(eob)
                if (principalDiagnosisCoding != null) {
                    val principalDiagnosis = JSONObject()
                    // For visit inpatient-7_ervisit this gives
                    // inpatient-7_ervisit_principal_diagnosis. The id is assigned before the let,
                    // so the let body always runs here.
                    principalDiagnosisId = erVisitId + "_principal_diagnosis"
                    principalDiagnosis.put(OutputModelConstants.type, "diagnosis")
                    principalDiagnosis.put(OutputModelConstants.id, principalDiagnosisId)
                    principalDiagnosis.put("original_id", originalId)
                    principalDiagnosis.put(CommonConstants.coding, principalDiagnosisCoding)
                    principalDiagnosisId?.let {
                        codes.put(principalDiagnosisId, principalDiagnosis)
                        erVisit.put("principal_diagnosis", principalDiagnosisId)
                    }
                }

                var admittingDiagnosisId: String? = null

                // Same pattern as the principal diagnosis, with the suffix _admitting_diagnosis.
                // When the claim has no admitting coding, the id stays null and no service object
                // gets an admitting_diagnosis key.
                val admittingDiagnosisCoding = utils.getAdmittingDiagnosisCoding(eob)
                if (admittingDiagnosisCoding != null) {
                    val admittingDiagnosis = JSONObject()
                    admittingDiagnosisId = erVisitId + "_admitting_diagnosis"
                    admittingDiagnosis.put(OutputModelConstants.type, "diagnosis")
                    admittingDiagnosis.put(OutputModelConstants.id, admittingDiagnosisId)
                    admittingDiagnosis.put("original_id", originalId)
                    admittingDiagnosis.put(CommonConstants.coding, admittingDiagnosisCoding)
                    admittingDiagnosisId?.let {
                        codes.put(admittingDiagnosisId, admittingDiagnosis)
                        erVisit.put("admitting_diagnosis", admittingDiagnosisId)
                    }
                }

                // Only pNpi is used here. A pNpi of -1 is kept out of unique_providers, and any
                // other value is added.
                var (pNpi, pCode) = utils.addAndReturnProvider(eob, npis)
                if (pNpi != "-1") {
                    allNpis.add(pNpi)
                }

                // Kept until the end of the visit, where it is written last as facility_npi when
                // non-null. It therefore takes precedence over any facility NPI set from a carrier
                // claim.
                val facilityNpi = utils.addFacilityToNpiListAndGetNpi(eob, npis)

                // Both keys were checked above, so these reads do not fail for a missing key.
                // Carrier periods are compared against these two strings.
                val start = eobPeriod.getString(OutputModelConstants.start)
                val end = eobPeriod.getString(OutputModelConstants.end)

                // Each item with service codings becomes a service entry in codes. These entries
                // are not listed on the visit; its services key is filled only from carrier claims
                // further down.
                if (eob.has("item")) {
                    val items = eob.getJSONArray("item")
                    val count = items.length()

                    for (i in 0 until count) {
                        val item = items.getJSONObject(i)
                        // When the item has no sequence, seq stays null. The service id then ends
                        // in _seq_null and the sequence key is left out, since putting null
                        // removes it. Several such items share one id.
                        var seq: Int? = null
                        if (item.has("sequence")) {
                            seq = item.getInt("sequence")
                        }
                        if (item.has("service")) {
                            val service = item.getJSONObject("service")
                            if (service.has(CommonConstants.coding)) {
                                val cArray = service.getJSONArray(CommonConstants.coding)

                                val serviceObj = JSONObject()
                                // With id inpatient-7 and sequence 3 this is
                                // inpatient-7_ervisit_service_seq_3. Carrier services use the same
                                // pattern with the carrier id.
                                val serviceId =
                                    originalId + "_ervisit_service_seq_" + seq
                                serviceObj.put(OutputModelConstants.type, "service")
                                serviceObj.put(OutputModelConstants.id, serviceId)
                                serviceObj.put("original_id", originalId)
                                serviceObj.put("sequence", seq)
                                serviceObj.put(CommonConstants.coding, cArray)
                                // Service objects link the visit's diagnosis entries by id, and
                                // only those that were actually created above.
                                if (principalDiagnosisId != null) {
                                    serviceObj.put("principal_diagnosis", principalDiagnosisId)
                                }
                                if (admittingDiagnosisId != null) {
                                    serviceObj.put("admitting_diagnosis", admittingDiagnosisId)
                                }

                                // Reads the same claim on every item, so each service gets the
                                // same primary provider NPI; the repeats collapse in allNpis.
                                providerNpi = utils.addAndReturnPrimaryProviderNpi(eob, npis)
                                if (providerNpi != null) {
                                    allNpis.add(providerNpi)
                                    serviceObj.put("provider_npi", providerNpi)
                                }
                                val facilityNpi = utils.addFacilityToNpiListAndGetNpi(eob, npis)

                                // A later item with the same serviceId replaces this entry in
                                // codes.
                                codes.put(serviceId, serviceObj)


                                // Registers the source claim once a service was made. The same
                                // guarded put after the loop covers claims that have no qualifying
                                // items.
                                if (!originalMap.containsKey(originalId)) {
                                    originalMap.put(originalId, eob)
                                }

                            }
                        }
                    }
                }

                // The visit is stored before the carrier scan adds services, unique_providers and
                // facility_npi. Those later puts still show in localLookupJson because the same
                // JSONObject instance is stored.
                localLookupJson.put(erVisitId, erVisit)
                if (!originalMap.containsKey(originalId)) {
                    originalMap.put(originalId, eob)
                }

                //check carrier claims for services with place of service 20 (urgent care facility) or 23 (emergency)
                //set flag for services found
                var servicesFound = false
                //if services found this is the array of all ids
                var serviceIDs: JSONArray? = null
                // Rescans every bundle for carrier claims once per ER visit, so the work grows
                // with visits times entries. One carrier claim can attach to several visits whose
                // periods contain it.
                bundles.forEach { bundle ->
                    if (bundle.has("entry")) {
                        val entries = bundle.getJSONArray("entry")
                        val count = entries.length()
                        for (i in 0 until count) {
                            val entry = entries.getJSONObject(i)
                            if (entry.has("resource")) {
                                val resource = entry.getJSONObject("resource")
                                // Only CARRIER resources are examined here; inpatient and
                                // outpatient claims were handled by the outer loop.
                                val eobType = utils.getEobType(resource!!)
                                if (eobType == "CARRIER") {
                                    // getString throws if the carrier claim has no id, which ends
                                    // the whole call.
                                    val newOriginalId = resource.getString(OutputModelConstants.id)
                                    if (resource.has("item")) {
                                        val items = resource.getJSONArray("item")
                                        // Read once per carrier claim and reused for every
                                        // matching item of that claim.
                                        val principalDiagnosisCoding =
                                            utils.getPrincipalDiagnosisCoding(resource)
                                        val carrierAdmittingDiagnosisCoding =
                                            utils.getAdmittingDiagnosisCoding(resource)

                                        val count = items.length()
                                        for (i in 0 until count) {
                                            val item = items.getJSONObject(i)

                                            // An item qualifies only through its location codings.
                                            // Items without locationCodeableConcept, or without
                                            // codings in it, are ignored.
                                            if (item.has("locationCodeableConcept")) {
                                                val locationCodableConcepts =
                                                    item.getJSONObject("locationCodeableConcept")
                                                if (locationCodableConcepts.has(CommonConstants.coding)) {
                                                    val cArray =
                                                        locationCodableConcepts.getJSONArray(
                                                            CommonConstants.coding
                                                        )
                                                    val count = cArray.length()
                                                    // Every coding is tested, so an item with two
                                                    // matching codings is processed twice. The same
                                                    // service id is written again and added twice to
                                                    // serviceIDs.
                                                    for (j in 0 until count) {
                                                        val cObj = cArray.getJSONObject(j)
                                                        if (cObj.has(CommonConstants.system) && cObj.has(
                                                                CommonConstants.code
                                                            )
                                                        ) {
                                                            val system = cObj.getString(
                                                                CommonConstants.system
                                                            )
                                                            val code = cObj.getString(
                                                                CommonConstants.code
                                                            )
                                                            // Code 20 counts only under the line
                                                            // place-of-service system, while code 23 counts
                                                            // under any system.
                                                            if ((system == "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd" && code == "20") || code == "23"
                                                            ) {
                                                                // The carrier is recorded here, before its period is
                                                                // checked. A carrier outside every visit's window
                                                                // therefore still lands in allCarrierIDs and reaches
                                                                // the standalone pass later.
                                                                if (!allCarrierIDs.contains(newOriginalId)) {
                                                                    allCarrierIDs.add(newOriginalId)
                                                                    if (!originalMap.containsKey(
                                                                            newOriginalId
                                                                        )
                                                                    ) {
                                                                        originalMap.put(
                                                                            newOriginalId,
                                                                            resource
                                                                        )
                                                                    }
                                                                }

                                                                // A carrier without a billable period, or without
                                                                // start or end, is counted in allCarrierIDs but is
                                                                // never attached to a visit.
                                                                val carrierPeriod =
                                                                    utils.getBillablePeriod(resource)
                                                                if (carrierPeriod != null) {
                                                                    var carrierStart: String? = null
                                                                    if (carrierPeriod.has(
                                                                            OutputModelConstants.start
                                                                        )
                                                                    ) {
                                                                        carrierStart =
                                                                            carrierPeriod.getString(
                                                                                CommonConstants.start
                                                                            )
                                                                    }
                                                                    var carrierEnd: String? = null
                                                                    if (carrierPeriod.has(
                                                                            OutputModelConstants.end
                                                                        )
                                                                    ) {
                                                                        carrierEnd =
                                                                            carrierPeriod.getString(
                                                                                CommonConstants.end
                                                                            )
                                                                    }
                                                                    if (carrierStart != null && carrierEnd != null) {
                                                                        var newId: String
                                                                        // The carrier period must lie inside the visit
                                                                        // period: carrierStart >= start and carrierEnd <=
                                                                        // end, compared as strings. With one fixed-width
                                                                        // year-month-day format, a carrier from the 6th to
                                                                        // the 10th of a month fits a visit from the 5th to
                                                                        // the 10th. A carrier ending on the 11th does not
                                                                        // fit.
                                                                        if (carrierStart == start || carrierStart > start) {
                                                                            if (carrierEnd == end || carrierEnd < end
                                                                            ) {

                                                                                newId =
                                                                                    newOriginalId
                                                                                // Marks the carrier as used by at least one visit,
                                                                                // which keeps it out of the standalone visits built
                                                                                // after this pass.
                                                                                if (!newCarrierIds.contains(
                                                                                        newOriginalId
                                                                                    )
                                                                                ) {
                                                                                    newCarrierIds.add(
                                                                                        newOriginalId
                                                                                    )
                                                                                }

                                                                                if (!originalMap.containsKey(
                                                                                        newOriginalId
                                                                                    )
                                                                                ) {
                                                                                    Log.d(
                                                                                        "found",
                                                                                        "id not found adding $newId"
                                                                                    )
                                                                                    originalMap.put(
                                                                                        newOriginalId,
                                                                                        resource
                                                                                    )
                                                                                } else {
                                                                                    Log.d(
                                                                                        "found",
                                                                                        "newId already found $newId"
                                                                                    )
                                                                                }

                                                                                // Same null-sequence behavior as for claim items: a
                                                                                // missing sequence gives an id ending in _seq_null.
                                                                                var seq: Int? = null
                                                                                if (item.has("sequence")) {
                                                                                    seq =
                                                                                        item.getInt("sequence")
                                                                                }

                                                                                if (newId == "carrier-23031280753") {
                                                                                    Log.d("TAG", "sdfsd")
                                                                                }
                                                                                // Carrier diagnosis ids are built from the carrier
                                                                                // id without _ervisit, for example
                                                                                // carrier-9_principal_diagnosis. They are linked
                                                                                // only from the carrier's service objects, never
                                                                                // from the visit.
                                                                                var principalDiagnosisId: String? = null
                                                                                if (principalDiagnosisCoding != null) {
                                                                                    val principalDiagnosis =
                                                                                        JSONObject()
                                                                                    principalDiagnosisId =
                                                                                        newId + "_principal_diagnosis"
                                                                                    principalDiagnosis.put(
                                                                                        OutputModelConstants.type,
                                                                                        "diagnosis"
                                                                                    )
                                                                                    principalDiagnosis.put(
                                                                                        OutputModelConstants.id,
                                                                                        principalDiagnosisId
                                                                                    )
                                                                                    principalDiagnosis.put(
                                                                                        "original_id",
                                                                                        newId
                                                                                    )
                                                                                    principalDiagnosis.put(
                                                                                        CommonConstants.coding,
                                                                                        principalDiagnosisCoding
                                                                                    )
                                                                                    principalDiagnosisId?.let {
                                                                                        codes.put(
                                                                                            principalDiagnosisId,
                                                                                            principalDiagnosis
                                                                                        )
                                                                                    }
                                                                                }
                                                                                var admittingDiagnosisId: String? = null
                                                                                // This block stores the carrier claim's own admitting
                                                                                // coding under the admitting id.
                                                                                if (carrierAdmittingDiagnosisCoding != null) {
                                                                                    val admittingDiagnosis =
                                                                                        JSONObject()
                                                                                    admittingDiagnosisId =
                                                                                        newId + "_admitting_diagnosis"
                                                                                    admittingDiagnosis.put(
                                                                                        OutputModelConstants.type,
                                                                                        "diagnosis"
                                                                                    )
                                                                                    admittingDiagnosis.put(
                                                                                        OutputModelConstants.id,
                                                                                        admittingDiagnosisId
                                                                                    )
                                                                                    admittingDiagnosis.put(
                                                                                        "original_id",
                                                                                        newId
                                                                                    )
                                                                                    admittingDiagnosis.put(
                                                                                        CommonConstants.coding,
                                                                                        carrierAdmittingDiagnosisCoding
                                                                                    )
                                                                                    admittingDiagnosisId?.let {
                                                                                        codes.put(
                                                                                            admittingDiagnosisId,
                                                                                            admittingDiagnosis
                                                                                        )
                                                                                    }
                                                                                }
                                                                                // Only a matching item that also has service codings
                                                                                // produces a service entry and sets servicesFound.
                                                                                // Otherwise only the diagnosis entries above are
                                                                                // written.
                                                                                if (item.has("service")) {

                                                                                    val dos = item.getJSONObject("service")
                                                                                    if (dos.has(
                                                                                            CommonConstants.coding
                                                                                        )
                                                                                    ) {
                                                                                        val cArray =
                                                                                            dos.getJSONArray(
                                                                                                CommonConstants.coding
                                                                                            )

                                                                                        val serviceObj =
                                                                                            JSONObject()
                                                                                        // For carrier-9 with sequence 2 this is
                                                                                        // carrier-9_ervisit_service_seq_2. When several
                                                                                        // visits contain the same carrier, each writes this
                                                                                        // id and the last write wins in codes, yet every one
                                                                                        // of those visits lists it in services.
                                                                                        val serviceId =
                                                                                            newId + "_ervisit_service_seq_" + seq
                                                                                        serviceObj.put(
                                                                                            OutputModelConstants.type,
                                                                                            "service"
                                                                                        )
                                                                                        serviceObj.put(
                                                                                            OutputModelConstants.id,
                                                                                            serviceId
                                                                                        )
                                                                                        serviceObj.put(
                                                                                            "original_id",
                                                                                            newId
                                                                                        )
                                                                                        serviceObj.put(
                                                                                            "sequence",
                                                                                            seq
                                                                                        )
                                                                                        serviceObj.put(
                                                                                            CommonConstants.coding,
                                                                                            cArray
                                                                                        )
                                                                                        principalDiagnosisId?.let {
                                                                                            serviceObj.put(
                                                                                                "principal_diagnosis",
                                                                                                principalDiagnosisId
                                                                                            )
                                                                                        }
                                                                                        admittingDiagnosisId?.let {
                                                                                            serviceObj.put(
                                                                                                "admitting_diagnosis",
                                                                                                admittingDiagnosisId
                                                                                            )
                                                                                        }
                                                                                        // Other diagnoses come from the carrier claim
                                                                                        // itself. They are attached to the service only when
                                                                                        // the list is non-empty.
                                                                                        val odiag =
                                                                                            utils.buildOtherDiagnosisList(
                                                                                                resource,
                                                                                                codes
                                                                                            )
                                                                                        odiag?.let {
                                                                                            if (it.size > 0) {
                                                                                                serviceObj.put(
                                                                                                    "other_diagnosis",
                                                                                                    it
                                                                                                )
                                                                                            }
                                                                                        }

                                                                                        // These new vals shadow the claim-level pNpi and
                                                                                        // pCode inside this block.
                                                                                        val (pNpi, pCode) = utils.addAndReturnProvider(
                                                                                            resource,
                                                                                            npis
                                                                                        )
                                                                                        if (pNpi != "-1") {
                                                                                            var codesArray =
                                                                                                JSONArray()
                                                                                            // Decides how the carrier provider is recorded on
                                                                                            // the visit. Code 69 or 81 sets facility_npi, any
                                                                                            // other non-null code sets nothing on the visit, and
                                                                                            // a null code overwrites provider_npi. In every case
                                                                                            // the NPI joins unique_providers.
                                                                                            if (pCode != null) {
                                                                                                if (pCode == "69" || pCode == "81") {
                                                                                                    erVisit.put(
                                                                                                        "facility_npi",
                                                                                                        pNpi
                                                                                                    )
                                                                                                }
                                                                                            } else {
                                                                                                erVisit.put(
                                                                                                    "provider_npi",
                                                                                                    pNpi
                                                                                                )
                                                                                            }
                                                                                            allNpis.add(
                                                                                                pNpi
                                                                                            )
                                                                                        }
                                                                                        // A non-null carrier facility NPI goes on the
                                                                                        // service object only, not on the visit.
                                                                                        val facilityNpi =
                                                                                            utils.addFacilityToNpiListAndGetNpi(
                                                                                                resource,
                                                                                                npis
                                                                                            )
                                                                                        if (facilityNpi != null) {
                                                                                            serviceObj.put(
                                                                                                "facility_npi",
                                                                                                facilityNpi
                                                                                            )
                                                                                        }

                                                                                        // Overwrites any same-id entry written by an earlier
                                                                                        // visit or by an earlier matching coding.
                                                                                        codes.put(
                                                                                            serviceId,
                                                                                            serviceObj
                                                                                        )
                                                                                        // The carrier was already registered when it entered
                                                                                        // allCarrierIDs; this guarded put leaves that stored
                                                                                        // claim unchanged.
                                                                                        if (!originalMap.containsKey(newId)) {
                                                                                            originalMap.put(
                                                                                                newId,
                                                                                                resource
                                                                                            )
                                                                                        }
                                                                                        // Created lazily, so a visit without carrier
                                                                                        // services gets no services key at all.
                                                                                        // servicesFound becomes true exactly when this array
                                                                                        // exists.
                                                                                        if (serviceIDs == null) {
                                                                                            serviceIDs =
                                                                                                JSONArray()
                                                                                        }
                                                                                        serviceIDs?.put(
                                                                                            serviceId
                                                                                        )
                                                                                        servicesFound =
                                                                                            true

                                                                                    }
                                                                                }

                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                            }

                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                // Attaches the carrier service ids gathered across all bundles for this visit,
                // including any repeats.
                if (servicesFound) {
                    erVisit.put("services", serviceIDs)
                }

                // Built from the insertion-ordered set, so each NPI appears once. A visit with no
                // NPIs still gets an empty array.
                var uniqueNpis = JSONArray()
                allNpis.forEach {
                    uniqueNpis.put(it)
                }
                erVisit.put("unique_providers", uniqueNpis)
                // Written last, so the claim's own facility NPI, when present, replaces any
                // facility_npi set from a carrier above. When it is null, the carrier's value
                // stays.
                facilityNpi?.let {
                    erVisit.put("facility_npi", facilityNpi)
                }
            }
        }
        // Called after the first pass with the same carrier id list and originalMap, so anything
        // it adds to them goes through the filtering below.
        utils.collectCarrierIds(bundles, allCarrierIDs, originalMap)
        // Keeps only carriers never matched into a visit's period. Example: with allCarrierIDs
        // [c1, c2, c3] and newCarrierIds [c2], the standalone pass handles c1 and c3.
        allCarrierIDs.removeAll(newCarrierIds)
        allCarrierIDs.forEach {
            unuseCarrierIds.add(it)
        }

        // Each leftover carrier becomes an ER visit of its own, built from the claim stored in
        // originalMap.
        if (unuseCarrierIds.size > 0) {
            unuseCarrierIds.forEach { carrierId ->

                if (!originalMap.containsKey(carrierId)) {
                    return@forEach
                }
                // A carrier with no stored claim, or a null entry, is skipped without a visit.
                var eob = originalMap.get(carrierId)
                if (eob == null) {
                    return@forEach
                }

                val allNpis = mutableSetOf<String?>()
                val originalId = eob.getString(OutputModelConstants.id)
                // For carrier-9 the visit id is carrier-9_ervisit, the same pattern used for
                // inpatient and outpatient claims.
                val erVisitId = originalId + "_ervisit"
                val eobPeriod = utils.getBillablePeriod(eob)
                if (eobPeriod == null) {
                    return@forEach
                }
                // As in the first pass, a carrier needs both start and end to yield a visit. Here
                // its period is not compared with any other claim.
                if (eobPeriod.has(OutputModelConstants.start) && eobPeriod.has(OutputModelConstants.end)) {

                    val eobType = utils.getEobType(eob)

                    // Gets the same id, type and resource-type fields as a first-pass visit;
                    // claimType is the carrier claim's own type.
                    val erVisit = JSONObject()
                    erVisit.put(OutputModelConstants.id, erVisitId)
                    erVisit.put("original_id", originalId)
                    erVisit.put(
                        OutputModelConstants.resourceType,
                        OutputModelConstants.resourceType_ErVisit
                    )
                    erVisit.put(OutputModelConstants.type, OutputModelConstants.ervisit)
                    erVisit.put(CommonConstants.claimType, eobType)

                    // Built from the carrier claim and stored on the visit as returned, as for
                    // inpatient and outpatient visits.
                    val odiag = utils.buildOtherDiagnosisList(eob, codes!!)
                    erVisit.put("other_diagnosis", odiag)

                    // Same choice as for attached carriers. Code 69 or 81 makes the NPI the
                    // visit's facility, a null code makes it the provider, and any other code sets
                    // neither.
                    val (pNpi, pCode) = utils.addAndReturnProvider(eob, npis)
                    if (pNpi != "-1") {
                        var codesArray = JSONArray()
                        if (pCode != null) {
                            if (pCode == "69" || pCode == "81") {
                                erVisit.put("facility_npi", pNpi)
                            }

                        } else {
                            erVisit.put("provider_npi", pNpi)
                        }
                    }

                    var principalDiagnosisId: String? = null

                    // Diagnosis ids in this pass include the diagnosis sequence. Visit
                    // carrier-9_ervisit with principal sequence 1 gives
                    // carrier-9_ervisit_seq_1_principal_diagnosis, and the entry also stores that
                    // sequence.
                    val principalDiagnosisSeqAndCoding = utils.getPrincipalDiagnosisSeqAndCoding(eob)
                    if (principalDiagnosisSeqAndCoding != null) {
                        val principalDiagnosis = JSONObject()
                        principalDiagnosisId =
                            erVisitId + "_seq_" + principalDiagnosisSeqAndCoding.first + "_principal_diagnosis"
                        principalDiagnosis.put(OutputModelConstants.type, "diagnosis")
                        principalDiagnosis.put(OutputModelConstants.id, principalDiagnosisId)
                        principalDiagnosis.put("original_id", originalId)
                        principalDiagnosis.put(
                            "sequence",
                            principalDiagnosisSeqAndCoding.first
                        )
                        principalDiagnosis.put(
                            CommonConstants.coding,
                            principalDiagnosisSeqAndCoding.second
                        )
                        codes.put(principalDiagnosisId, principalDiagnosis)
                        erVisit.put("principal_diagnosis", principalDiagnosisId)
                    }

                    // Same construction for the admitting diagnosis, ending in
                    // _admitting_diagnosis. Its id is local to this block, so the service objects
                    // below never reference it.
                    val admittingDiagnosisCodingAndSequense =
                        utils.getAdmittingDiagnosisCodingAndSequense(eob)
                    if (admittingDiagnosisCodingAndSequense != null) {
                        val admittingDiagnosis = JSONObject()
                        val admittingDiagnosisId =
                            erVisitId + "_seq_" + admittingDiagnosisCodingAndSequense.first + "_admitting_diagnosis"
                        admittingDiagnosis.put(OutputModelConstants.type, "diagnosis")
                        admittingDiagnosis.put(
                            "sequence",
                            admittingDiagnosisCodingAndSequense.first
                        )
                        admittingDiagnosis.put(
                            CommonConstants.coding,
                            admittingDiagnosisCodingAndSequense.second
                        )
                        admittingDiagnosis.put("original_id", originalId)
                        admittingDiagnosis.put(OutputModelConstants.id, admittingDiagnosisId)
                        codes.put(admittingDiagnosisId, admittingDiagnosis)
                        erVisit.put("admitting_diagnosis", admittingDiagnosisId)
                        codes.put(admittingDiagnosisId, admittingDiagnosis)
                    }
                    // Runs after addAndReturnProvider, so a non-null facility NPI here replaces a
                    // facility_npi set from provider code 69 or 81.
                    val facilityNpi = utils.addFacilityToNpiListAndGetNpi(eob, npis)
                    facilityNpi?.let {
                        erVisit.put("facility_npi", facilityNpi)
                    }

                    val start = eobPeriod.getString(OutputModelConstants.start)
                    val end = eobPeriod.getString(OutputModelConstants.end)

                    // Stored before services are gathered; the put at the end stores this same
                    // instance again.
                    localLookupJson.put(erVisitId, erVisit)

                    if (!originalMap.containsKey(originalId)) {
                        originalMap.put(originalId, eob)
                    }

                    // getJSONArray throws JSONException if the claim has no item array. Carriers
                    // recorded in the first pass were found through their items, so they have one.
                    val items = eob.getJSONArray("item")
                    val count = items.length()


                    //check the carrier claim's services with place of service 20 (urgent care facility) or 23 (emergency)
                    //set flag for services found
                    var servicesFound = false
                    //if services found this is the array of all ids
                    var serviceIDs: JSONArray? = null


                    // Only items with place-of-service 20 or 23 become services, using the same
                    // system and code rule as the first pass; other items of the claim are
                    // ignored.
                    for (j in 0 until count) {
                        val item = items.getJSONObject(j)
                        if (item.has("locationCodeableConcept")) {
                            val locationCodableConcepts =
                                item.getJSONObject("locationCodeableConcept")
                            if (locationCodableConcepts.has(CommonConstants.coding)) {
                                val cArray =
                                    locationCodableConcepts.getJSONArray(CommonConstants.coding)
                                val count = cArray.length()
                                for (j in 0 until count) {
                                    val cObj = cArray.getJSONObject(j)
                                    if (cObj.has(CommonConstants.system) && cObj.has(CommonConstants.code)) {
                                        val system = cObj.getString(CommonConstants.system)
                                        val code = cObj.getString(CommonConstants.code)
                                        if ((system == "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd" && code == "20") || code == "23"
                                        ) {

                                            if (!originalMap.containsKey(carrierId)) {
                                                originalMap.put(carrierId, eob)
                                            }

                                            var seq: Int? = null
                                            if (item.has("sequence")) {
                                                seq = item.getInt("sequence")
                                            }
                                            if (item.has("service")) {
                                                val dos = item.getJSONObject("service")
                                                if (dos.has(CommonConstants.coding)) {
                                                    val cArray = dos.getJSONArray(
                                                        CommonConstants.coding
                                                    )

                                                    val serviceObj = JSONObject()
                                                    // Uses the carrier id directly, for example
                                                    // carrier-9_ervisit_service_seq_4, in the first-pass
                                                    // format. Carriers reaching this pass were never
                                                    // matched to a visit, so these ids do not clash with
                                                    // first-pass carrier services.
                                                    val serviceId =
                                                        carrierId + "_ervisit_service_seq_" + seq
                                                    serviceObj.put(
                                                        OutputModelConstants.type,
                                                        "service"
                                                    )
                                                    serviceObj.put(OutputModelConstants.id, serviceId)
                                                    serviceObj.put("original_id", carrierId)
                                                    serviceObj.put("sequence", seq)
                                                    serviceObj.put(
                                                        CommonConstants.coding,
                                                        cArray
                                                    )
                                                    // Service objects in this pass link only the
                                                    // principal diagnosis.
                                                    principalDiagnosisId?.let {
                                                        serviceObj.put(
                                                            "principal_diagnosis",
                                                            principalDiagnosisId
                                                        )
                                                    }
                                                    // Recomputed for every matching item from the same
                                                    // claim and attached only when non-empty.
                                                    val odiag = utils.buildOtherDiagnosisList(
                                                        eob,
                                                        codes
                                                    )
                                                    odiag?.let {
                                                        if (it.size > 0) {
                                                            serviceObj.put("other_diagnosis", it)
                                                        }
                                                    }
                                                    // Unlike the visit-level call, the provider NPI goes
                                                    // on each service whatever its code, and into
                                                    // allNpis.
                                                    val (pNpi, pCode) = utils.addAndReturnProvider(
                                                        eob,
                                                        npis
                                                    )
                                                    if (pNpi != "-1") {
                                                        allNpis.add(pNpi)
                                                        serviceObj.put("provider_npi", pNpi)
                                                    }

                                                    // The facility NPI, when present, goes on each
                                                    // service as well as on the visit.
                                                    val facilityNpi =
                                                        utils.addFacilityToNpiListAndGetNpi(
                                                            eob,
                                                            npis
                                                        )
                                                    facilityNpi?.let {
                                                        serviceObj.put("facility_npi", facilityNpi)
                                                    }

                                                    // Items sharing a sequence, or with none, write the
                                                    // same id, so the later item replaces the earlier
                                                    // entry.
                                                    codes.put(serviceId, serviceObj)
                                                    if (!originalMap.containsKey(carrierId)) {
                                                        originalMap.put(carrierId, eob)
                                                    }
                                                    // Created lazily, so a carrier visit with no
                                                    // qualifying service item has no services key.
                                                    if (serviceIDs == null) {
                                                        serviceIDs = JSONArray()
                                                    }
                                                    serviceIDs?.put(serviceId)
                                                    servicesFound = true

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only carrier visits that produced at least one service carry a services
                    // list.
                    if (servicesFound) {
                        erVisit.put("services", serviceIDs)
                    }

                    // Same key and same object as the earlier put, so the map entry does not
                    // change.
                    localLookupJson.put(erVisitId, erVisit)

                    if (!originalMap.containsKey(originalId)) {
                        originalMap.put(originalId, eob)
                    }
                }
            }
        }

    }
}
