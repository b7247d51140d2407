/*
 * Turns the inpatient and outpatient claims found in a list of FHIR bundles into "ervisit"
 * records. To each visit it links the carrier claim lines whose place-of-service coding is 20 or
 * 23 and whose billable period lies inside the visit's own period. The single method runs in three
 * phases: it collects the inpatient and outpatient resources, builds one visit per resource while
 * rescanning every bundle for carrier lines, and then turns each matched-place carrier claim that
 * fitted no visit into a visit of its own. Nothing is returned. Visits go into localLookupJson,
 * diagnosis and service entries go into the "codes" object of lookup, source claims go into
 * originalMap, and the helper is handed npis for provider numbers. Every visit, diagnosis and
 * service key is built from a source claim id, so a later put with the same key replaces the
 * earlier entry.
 */
package com.valdanix.android.hxservices.medicare.preparsing

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class keeps no per-call state of its own: every list used while parsing is a local of
 * addErVisits, and the only field is the helper built from the Api.
 */
class ErVisitPreParser(val api: Api) {

    /**
     * Every claim lookup used below goes through this helper: claim type, billable period,
     * diagnoses, providers and facility.
     */
    private val utils = FhirR2Utils(api)

    /**
     * Fills the caller's objects in place. originalMap maps a claim id to its claim JSON and is
     * only written where the key is absent, so the first claim stored under an id stays. lookup
     * must hold a "codes" object. localLookupJson receives each visit under "<claim id>_ervisit".
     * bundles are only read.
     */
    fun addErVisits(
        bundles: List<JSONObject>,
        originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject,
        npis: MutableList<String>,
        localLookupJson: JSONObject,
    ) {
        // This is the object stored inside lookup, so every codes.put below changes lookup itself
        // and the caller sees it; a lookup without "codes" makes getJSONObject throw JSONException
        // before any work is done.
        val codes = lookup.getJSONObject("codes")
        val listOfInpatientOutpatient = ArrayList<JSONObject>()
        val listOfIds = ArrayList<String>()
        // Carrier claim ids with at least one line whose place-of-service coding matches, recorded
        // whether or not the claim's dates fit any visit; the contains check keeps each id once.
        val listOfErCarrierIds = ArrayList<String>()
        // Carrier ids that fitted at least one visit period; subtracting these from
        // listOfErCarrierIds after the main loop leaves the claims that get visits of their own.
        val listOfCarrierIdsInPeriod = ArrayList<String>()
        val unusedCarrierIds = ArrayList<String>()
        //filter inpatients and outpatients
        for (bundle in bundles) {
            // Bundles without "entry" and entries without "resource" are passed over without
            // error; an empty bundle list gives no visits in the first two phases.
            if (bundle.has("entry")) {
                val entries = bundle.getJSONArray("entry")

                for (i in 0 until entries.length()) {
                    val obj = entries.getJSONObject(i)
                    if (obj.has("resource")) {
                        val resource = obj.getJSONObject("resource")

                        val typeOfEob = utils.getEobType(resource)
                        // Only resources whose type string equals INPATIENT or OUTPATIENT go on;
                        // CARRIER claims and every other type are skipped here and are looked at
                        // only in the carrier scan further down.
                        if (!(typeOfEob.equals("INPATIENT") || typeOfEob.equals("OUTPATIENT"))) {
                            continue
                        }
                        // getString throws JSONException when the resource has no id, which ends
                        // the whole method with that exception rather than skipping the one
                        // resource.
                        val id = resource.getString(OutputModelConstants.id)
                        if (id != null) {
                            listOfInpatientOutpatient.add(resource)
                        }
                    }
                }
            }
        }
        //add inpatient outpatient to json object
        for (eobObject in listOfInpatientOutpatient) {
            val origId = eobObject.getString(OutputModelConstants.id)
            if (!listOfIds.contains(origId)) {
                listOfIds.add(origId)
            }
            // Example: claim "abc" gives visit id "abc_ervisit", which is the key in
            // localLookupJson and the prefix of this visit's diagnosis ids.
            val id = origId + "_ervisit"

            //requires a billable period with start and end date
            val billablePeriod = utils.getBillablePeriod(eobObject)
            // A claim missing the period or either date gets no visit, no codes entries and no
            // carrier scan, and it is not put into originalMap on this path.
            if (billablePeriod == null ||
                !billablePeriod.has(OutputModelConstants.start) ||
                !billablePeriod.has(OutputModelConstants.end)
            ) {
                continue
            }

            //type is INPATIENT OR OUTPATIENT
            val eobType = utils.getEobType(eobObject)
            //make object
            val ervisit = JSONObject()
            ervisit.put(OutputModelConstants.id, id)
            ervisit.put(
                "original_id",
                origId
            )
            // The helper receives codes as well as the claim. Its result is stored as is, and
            // org.json's put with a null value removes the key, so a null result leaves the visit
            // without other_diagnosis.
            ervisit.put(
                "other_diagnosis",
                utils.buildOtherDiagnosisList(eobObject, codes)
            )
            ervisit.put(OutputModelConstants.resourceType, OutputModelConstants.resourceType_ErVisit)
            ervisit.put(OutputModelConstants.type, OutputModelConstants.ervisit)
            ervisit.put(CommonConstants.claimType, eobType)
            // A non-null number becomes the first member of providers and the visit's
            // provider_npi, though a carrier line with no role can replace provider_npi later in
            // the carrier branch.
            val providerNpi = utils.addAndReturnPrimaryProviderNpi(eobObject, npis)
            // The linked set drops repeats and keeps first-insertion order. Example: visit
            // provider A, item attending A, carrier provider B give unique_providers ["A","B"].
            val providers = LinkedHashSet<String>()
            if (providerNpi != null) {
                providers.add(providerNpi)
                ervisit.put("provider_npi", providerNpi)
            }

            //add principal diagnosis
            val principalDiagnosis = utils.getPrincipalDiagnosisCoding(eobObject)
            var principalDiagnosisId: String? = null
            if (principalDiagnosis != null) {
                val principalDiagnosisJson = JSONObject()
                // Example: "abc_ervisit_principal_diagnosis". The visit and its services hold only
                // this key, and the coding itself lives in codes; when the helper finds no
                // principal diagnosis the id stays null and no service gets a principal_diagnosis
                // link.
                principalDiagnosisId = id + "_principal_diagnosis"
                principalDiagnosisJson.put(OutputModelConstants.type, "diagnosis")
                principalDiagnosisJson.put(OutputModelConstants.id, principalDiagnosisId)
                principalDiagnosisJson.put(
                    "original_id",
                    origId
                )
                principalDiagnosisJson.put(
                    CommonConstants.coding,
                    principalDiagnosis
                )
                codes.put(principalDiagnosisId, principalDiagnosisJson)
                ervisit.put(
                    "principal_diagnosis",
                    principalDiagnosisId
                )
            }
            //add admitting diagnosis
            val admittingDiagnosis = utils.getAdmittingDiagnosisCoding(eobObject)
            var admittingDiagnosisId: String? = null
            if (admittingDiagnosis != null) {
                val admittingDiagnosisJson = JSONObject()
                // Same scheme as the principal diagnosis, e.g. "abc_ervisit_admitting_diagnosis";
                // a null id here means the services below carry no admitting_diagnosis link.
                admittingDiagnosisId = id + "_admitting_diagnosis"
                admittingDiagnosisJson.put(OutputModelConstants.type, "diagnosis")
                admittingDiagnosisJson.put(OutputModelConstants.id, admittingDiagnosisId)
                admittingDiagnosisJson.put(
                    "original_id",
                    origId
                )
                admittingDiagnosisJson.put(CommonConstants.coding, admittingDiagnosis)
                codes.put(admittingDiagnosisId, admittingDiagnosisJson)
                //add to ervisit
                ervisit.put(
                    "admitting_diagnosis",
                    admittingDiagnosisId
                )
            }

            // The pair's first value is "-1" when no provider number was found, and only other
            // values join providers; the role in the second value is not used for the claim
            // itself, unlike the carrier branch.
            val prProviderNo = utils.addAndReturnProvider(eobObject, npis)
            if (prProviderNo.first != "-1") {
                providers.add(prProviderNo.first)
            }

            // Read now but written onto the visit only after the carrier scan, so this claim's own
            // facility replaces any facility_npi a carrier line with role 69 or 81 set.
            val facilityNpi = utils.addFacilityToNpiListAndGetNpi(eobObject, npis)
            // Both keys were checked before the visit was built, so these reads do not throw; the
            // two strings are the bounds every carrier claim is tested against.
            val serviceStartDate = billablePeriod.getString(OutputModelConstants.start)
            val serviceEndDate = billablePeriod.getString(OutputModelConstants.end)

            //add services to the lookup
            if (eobObject.has("item")) {
                val itemArray: JSONArray = eobObject.getJSONArray("item")

                for (i in 0 until itemArray.length()) {
                    val item = itemArray.getJSONObject(i)
                    // A missing sequence gives null, and put("sequence", null) then removes the
                    // key, so such a service JSON has no sequence field.
                    val itemSeqNo = if (item.has("sequence")) {
                        item.getInt("sequence")
                    } else {
                        null
                    }
                    if (item.has("service")) {
                        val service = item.getJSONObject("service")
                        if (service.has(CommonConstants.coding)) {
                            //store service object
                            val code = service.getJSONArray(CommonConstants.coding)
                            val serviceJson = JSONObject()
                            // A line without a sequence yields the text "null" in the id, for
                            // example "abc_ervisit_service_seq_null". Two such lines on one claim
                            // then share an id, and the later one overwrites the earlier in
                            // codes.
                            val service_id = origId + "_ervisit_service_seq_" + itemSeqNo
                            serviceJson.put(OutputModelConstants.type, "service")
                            serviceJson.put(OutputModelConstants.id, service_id)
                            serviceJson.put(
                                "original_id",
                                origId
                            )

                            serviceJson.put("sequence", itemSeqNo)
                            serviceJson.put(CommonConstants.coding, code)
                            if (principalDiagnosisId != null) {
                                serviceJson.put(
                                    "principal_diagnosis",
                                    principalDiagnosisId
                                )
                            }

                            if (admittingDiagnosisId != null) {
                                serviceJson.put(
                                    "admitting_diagnosis",
                                    admittingDiagnosisId
                                )
                            }

                            // Asked again for every item with the same claim and npis; the set
                            // above absorbs a number already added at visit level.
                            val attendingNpi =
                                utils.addAndReturnPrimaryProviderNpi(eobObject, npis)
                            if (attendingNpi != null) {
                                providers.add(attendingNpi)
                                serviceJson.put("provider_npi", attendingNpi)
                            }
                            utils.addFacilityToNpiListAndGetNpi(eobObject, npis)
                            codes.put(service_id, serviceJson)
                            // First stored claim wins, so a claim already in the map under this id
                            // is not replaced; the check after the item loop repeats this so
                            // claims without items still get stored.
                            if (!originalMap.containsKey(origId)) {
                                originalMap.put(origId, eobObject)
                            }
                        }
                    }
                }
            }

            //add or update json object
            localLookupJson.put(id, ervisit)
            if (!originalMap.containsKey(origId)) {
                originalMap.put(origId, eobObject)
            }

            //attach carrier services with place of service 20 or 23 inside the billable period
            var isAdded = false
            // Created only on the first attached carrier line; isAdded turns true only right after
            // a put into this array, so the !! further down never sees null.
            var arrayOfServices: JSONArray? = null
            // For every visit, every entry of every bundle is scanned again, so the work grows
            // with visits times entries, and one carrier line can attach to more than one visit.
            for (bundle in bundles) {
                if (bundle.has("entry")) {
                    val entries = bundle.getJSONArray("entry")
                    for (j in 0 until entries.length()) {
                        val obj = entries.getJSONObject(j)
                        if (obj.has("resource")) {
                            val resource = obj.getJSONObject("resource")
                            // Only CARRIER claims are considered; getString throws JSONException
                            // for a carrier claim without an id.
                            if (utils.getEobType(resource) == "CARRIER") {
                                val carrierId = resource.getString(OutputModelConstants.id)
                                if (resource.has("item")) {
                                    val carrierItems = resource.getJSONArray("item")
                                    // Read once per carrier claim, outside the line loop, since they
                                    // depend only on the claim.
                                    val carrierPrincipalDiagnosis = utils.getPrincipalDiagnosisCoding(resource)
                                    val carrierAdmittingDiagnosis = utils.getAdmittingDiagnosisCoding(resource)
                                    for (k in 0 until carrierItems.length()) {
                                        // Items without locationCodeableConcept, and locations
                                        // without coding, attach nothing; each coding entry of a
                                        // line is tested on its own.
                                        val carrierItem = carrierItems.getJSONObject(k)
                                        if (carrierItem.has("locationCodeableConcept")) {
                                            val location = carrierItem.getJSONObject("locationCodeableConcept")
                                            if (location.has(CommonConstants.coding)) {
                                                val coding = location.getJSONArray(CommonConstants.coding)
                                                for (m in 0 until coding.length()) {
                                                    val codingItem = coding.getJSONObject(m)
                                                    if (codingItem.has(CommonConstants.system) &&
                                                        codingItem.has(CommonConstants.code)
                                                    ) {
                                                        val system = codingItem.getString(CommonConstants.system)
                                                        val code = codingItem.getString(CommonConstants.code)
                                                        // Matches when the system is the place-of-service
                                                        // system and the code is "20", or when the code is
                                                        // "23" under any system. Example: the
                                                        // place-of-service system with "20" matches, another
                                                        // system with "20" does not, and another system with
                                                        // "23" does.
                                                        if ((system == "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd" &&
                                                                    code == "20") || code == "23"
                                                        ) {
                                                            // Recorded before any date test, so a matched-place
                                                            // claim becomes a candidate for its own visit even
                                                            // when its dates fit no period; the claim also goes
                                                            // into originalMap so the last phase can find it by
                                                            // id.
                                                            if (!listOfErCarrierIds.contains(carrierId)) {
                                                                listOfErCarrierIds.add(carrierId)
                                                                if (!originalMap.containsKey(carrierId)) {
                                                                    originalMap[carrierId] = resource
                                                                }
                                                            }
                                                            val carrierBillablePeriod = utils.getBillablePeriod(resource)
                                                            // A carrier claim with no period, or without both
                                                            // dates, attaches nothing to this visit but stays in
                                                            // listOfErCarrierIds, so it can still become a visit
                                                            // of its own.
                                                            if (carrierBillablePeriod != null) {
                                                                val carrierStartDate =
                                                                    if (carrierBillablePeriod.has(OutputModelConstants.start)) {
                                                                        carrierBillablePeriod.getString(CommonConstants.start)
                                                                    } else {
                                                                        null
                                                                    }
                                                                val carrierEndDate =
                                                                    if (carrierBillablePeriod.has(OutputModelConstants.end)) {
                                                                        carrierBillablePeriod.getString(CommonConstants.end)
                                                                    } else {
                                                                        null
                                                                    }
                                                                if (carrierStartDate != null && carrierEndDate != null) {
                                                                    //skip carrier claims outside the visit period
                                                                    if (carrierStartDate != serviceStartDate &&
                                                                        carrierStartDate < serviceStartDate
                                                                    ) {
                                                                        continue
                                                                    }
                                                                    if (carrierEndDate != serviceEndDate &&
                                                                        carrierEndDate > serviceEndDate
                                                                    ) {
                                                                        continue
                                                                    }
                                                                    // One fitting line on one visit is enough to remove
                                                                    // this claim from the own-visit candidates in the
                                                                    // last phase.
                                                                    if (!listOfCarrierIdsInPeriod.contains(carrierId)) {
                                                                        listOfCarrierIdsInPeriod.add(carrierId)
                                                                    }
                                                                    // Logging only; both branches leave the first stored
                                                                    // claim in the map.
                                                                    if (!originalMap.containsKey(carrierId)) {
                                                                        Log.d("found", "id not found adding " + carrierId)
                                                                        originalMap[carrierId] = resource
                                                                    } else {
                                                                        Log.d("found", "newId already found " + carrierId)
                                                                    }
                                                                    // As for the claim's own items, a missing sequence
                                                                    // ends up as the text "null" inside the service id
                                                                    // below and as no sequence field in the service
                                                                    // JSON.
                                                                    val itemSeqNo = if (carrierItem.has("sequence")) {
                                                                        carrierItem.getInt("sequence")
                                                                    } else {
                                                                        null
                                                                    }
                                                                    if (carrierId == "carrier-23031280753") {
                                                                        Log.d("TAG", "sdfsd")
                                                                    }
                                                                    // Carrier diagnoses are keyed by carrier id, e.g.
                                                                    // "c1_principal_diagnosis". They are rebuilt and put
                                                                    // again for each matching line and each visit, each
                                                                    // time under the same key.
                                                                    var carrierPrincipalDiagnosisId: String? = null
                                                                    if (carrierPrincipalDiagnosis != null) {
                                                                        val principalDiagnosisJson = JSONObject()
                                                                        carrierPrincipalDiagnosisId =
                                                                            carrierId + "_principal_diagnosis"
                                                                        principalDiagnosisJson.put(OutputModelConstants.type, "diagnosis")
                                                                        principalDiagnosisJson.put(
                                                                            OutputModelConstants.id,
                                                                            carrierPrincipalDiagnosisId
                                                                        )
                                                                        principalDiagnosisJson.put("original_id", carrierId)
                                                                        principalDiagnosisJson.put(
                                                                            CommonConstants.coding,
                                                                            carrierPrincipalDiagnosis
                                                                        )
                                                                        codes.put(
                                                                            carrierPrincipalDiagnosisId,
                                                                            principalDiagnosisJson
                                                                        )
                                                                    }
                                                                    var carrierAdmittingDiagnosisId: String? = null
                                                                    if (carrierAdmittingDiagnosis != null) {
                                                                        val admittingDiagnosisJson = JSONObject()
                                                                        carrierAdmittingDiagnosisId =
                                                                            carrierId + "_admitting_diagnosis"
                                                                        admittingDiagnosisJson.put(OutputModelConstants.type, "diagnosis")
                                                                        admittingDiagnosisJson.put(
                                                                            OutputModelConstants.id,
                                                                            carrierAdmittingDiagnosisId
                                                                        )
                                                                        admittingDiagnosisJson.put("original_id", carrierId)
                                                                        admittingDiagnosisJson.put(
                                                                            CommonConstants.coding,
                                                                            carrierAdmittingDiagnosis
                                                                        )
                                                                        codes.put(
                                                                            carrierAdmittingDiagnosisId,
                                                                            admittingDiagnosisJson
                                                                        )
                                                                    }
                                                                    if (carrierItem.has("service")) {
                                                                        val service = carrierItem.getJSONObject("service")
                                                                        if (service.has(CommonConstants.coding)) {
                                                                            //store service object
                                                                            val serviceCode =
                                                                                service.getJSONArray(CommonConstants.coding)
                                                                            val serviceJson = JSONObject()
                                                                            // The service id is built from the carrier id and
                                                                            // line sequence, not from the visit id. When one
                                                                            // carrier line fits two visits, both write to the
                                                                            // same key in codes, and the last write
                                                                            // wins.
                                                                            val service_id =
                                                                                carrierId + "_ervisit_service_seq_" + itemSeqNo
                                                                            serviceJson.put(OutputModelConstants.type, "service")
                                                                            serviceJson.put(OutputModelConstants.id, service_id)
                                                                            serviceJson.put("original_id", carrierId)
                                                                            serviceJson.put("sequence", itemSeqNo)
                                                                            serviceJson.put(CommonConstants.coding, serviceCode)
                                                                            if (carrierPrincipalDiagnosisId != null) {
                                                                                serviceJson.put(
                                                                                    "principal_diagnosis",
                                                                                    carrierPrincipalDiagnosisId
                                                                                )
                                                                            }
                                                                            if (carrierAdmittingDiagnosisId != null) {
                                                                                serviceJson.put(
                                                                                    "admitting_diagnosis",
                                                                                    carrierAdmittingDiagnosisId
                                                                                )
                                                                            }
                                                                            // Unlike the visit-level put, the service only gets
                                                                            // other_diagnosis when the helper returns a
                                                                            // non-empty list.
                                                                            val otherDiagnosisList =
                                                                                utils.buildOtherDiagnosisList(resource, codes)
                                                                            otherDiagnosisList?.let {
                                                                                if (it.size > 0) {
                                                                                    serviceJson.put("other_diagnosis", it)
                                                                                }
                                                                            }
                                                                            // The role decides where the carrier provider number
                                                                            // goes. Role "69" or "81" sets the visit's
                                                                            // facility_npi. A null role sets the visit's
                                                                            // provider_npi, replacing the claim's own provider.
                                                                            // Any other role sets neither. In every case other
                                                                            // than "-1" the number joins providers.
                                                                            val carrierProvider =
                                                                                utils.addAndReturnProvider(resource, npis)
                                                                            val carrierProviderNpi = carrierProvider.first
                                                                            val carrierProviderRole = carrierProvider.second
                                                                            if (carrierProviderNpi != "-1") {
                                                                                val providerNpiService = JSONArray()
                                                                                if (carrierProviderRole != null) {
                                                                                    if (carrierProviderRole == "69" ||
                                                                                        carrierProviderRole == "81"
                                                                                    ) {
                                                                                        ervisit.put("facility_npi", carrierProviderNpi)
                                                                                    }
                                                                                } else {
                                                                                    ervisit.put("provider_npi", carrierProviderNpi)
                                                                                }
                                                                                providers.add(carrierProviderNpi)
                                                                            }
                                                                            // The carrier claim's facility is written on the
                                                                            // service only, never on the visit.
                                                                            val carrierFacilityNpi =
                                                                                utils.addFacilityToNpiListAndGetNpi(resource, npis)
                                                                            if (carrierFacilityNpi != null) {
                                                                                serviceJson.put("facility_npi", carrierFacilityNpi)
                                                                            }
                                                                            // When this line also fits another visit, both
                                                                            // visits list the same service id, and that id holds
                                                                            // whichever JSON was put last.
                                                                            codes.put(service_id, serviceJson)
                                                                            if (!originalMap.containsKey(carrierId)) {
                                                                                originalMap[carrierId] = resource
                                                                            }
                                                                            if (arrayOfServices == null) {
                                                                                arrayOfServices = JSONArray()
                                                                            }
                                                                            arrayOfServices.put(service_id)
                                                                            isAdded = true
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
            // Visits with no attached carrier line get no services key at all.
            if (isAdded) {
                ervisit.put("services", arrayOfServices!!)
            }
            // Always written, and it is an empty array when no provider number was found.
            val uniqueNpis = JSONArray()
            providers.forEach {
                uniqueNpis.put(it)
            }
            ervisit.put("unique_providers", uniqueNpis)
            // Written last, so it overrides a facility_npi set from a carrier role of 69 or 81;
            // with no own facility, the carrier value stays.
            if (facilityNpi != null) {
                ervisit.put("facility_npi", facilityNpi)
            }
        }
        // Receives the list and originalMap after every visit is built, while the list still holds
        // every matched-place carrier id, before the in-period ids are removed below.
        utils.collectCarrierIds(bundles, listOfErCarrierIds, originalMap)
        //carrier claims with place of service 20 or 23 that matched no visit period become their own ervisits
        listOfErCarrierIds.removeAll(listOfCarrierIdsInPeriod)
        listOfErCarrierIds.forEach {
            unusedCarrierIds.add(it)
        }
        if (unusedCarrierIds.size > 0) {
            for (id in unusedCarrierIds) {
                // The claim JSON is needed to build the visit, so an id without a map entry, or
                // one mapped to null, is skipped.
                if (!originalMap.containsKey(id)) {
                    continue
                }
                val parentEobJson = originalMap[id]
                if (parentEobJson == null) {
                    continue
                }
                val providerNpiServiceList = LinkedHashSet<String>()
                // The visit id comes from the claim's own id, while service ids below use the list
                // id; the two agree whenever the map entry's id equals its key, as for claims
                // stored by the carrier scan.
                val origId = parentEobJson.getString(OutputModelConstants.id)
                val ervisitId = origId + "_ervisit"

                //requires a billable period with start and end date
                val billablePeriod = utils.getBillablePeriod(parentEobJson)
                // Same rule as for inpatient and outpatient visits: no period, or a missing date,
                // means no visit and no codes entries.
                if (billablePeriod == null) {
                    continue
                }
                if (!billablePeriod.has(OutputModelConstants.start) ||
                    !billablePeriod.has(OutputModelConstants.end)
                ) {
                    continue
                }

                //make object
                val eobType = utils.getEobType(parentEobJson)
                val ervisit = JSONObject()
                ervisit.put(OutputModelConstants.id, ervisitId)
                ervisit.put(
                    "original_id",
                    origId
                )
                ervisit.put(OutputModelConstants.resourceType, OutputModelConstants.resourceType_ErVisit)
                ervisit.put(OutputModelConstants.type, OutputModelConstants.ervisit)
                ervisit.put(CommonConstants.claimType, eobType)

                ervisit.put(
                    "other_diagnosis",
                    utils.buildOtherDiagnosisList(parentEobJson, codes)
                )
                // Same role routing as for carrier lines: 69 or 81 give facility_npi, a null role
                // gives provider_npi, and other roles set nothing. These visits are never given a
                // unique_providers field.
                val prProviderNo = utils.addAndReturnProvider(parentEobJson, npis)
                if (prProviderNo.first != "-1") {
                    val providerNpiService = JSONArray()
                    if (prProviderNo.second != null) {
                        if (prProviderNo.second == "69" || prProviderNo.second == "81") {
                            ervisit.put("facility_npi", prProviderNo.first)
                        }
                    } else {
                        ervisit.put("provider_npi", prProviderNo.first)
                    }
                }
                //add principal diagnosis
                val principalDiagnosisSeqAndCoding = utils.getPrincipalDiagnosisSeqAndCoding(parentEobJson)
                var principalDiagnosisId: String? = null
                if (principalDiagnosisSeqAndCoding != null) {
                    val principalDiagnosisJson = JSONObject()
                    // The id carries the diagnosis sequence. Example: claim "c1" with sequence "1"
                    // gives "c1_ervisit_seq_1_principal_diagnosis". The sequence text must be
                    // numeric, since toInt throws NumberFormatException otherwise.
                    principalDiagnosisId = ervisitId + "_seq_" + principalDiagnosisSeqAndCoding.first +"_principal_diagnosis"
                    principalDiagnosisJson.put(OutputModelConstants.type, "diagnosis")
                    principalDiagnosisJson.put(OutputModelConstants.id, principalDiagnosisId)
                    principalDiagnosisJson.put(
                        "original_id",
                        origId
                    )
                    principalDiagnosisJson.put(
                        "sequence",
                        principalDiagnosisSeqAndCoding.first.toInt()
                    )
                    principalDiagnosisJson.put(
                        CommonConstants.coding,
                        principalDiagnosisSeqAndCoding.second
                    )
                    codes.put(principalDiagnosisId, principalDiagnosisJson)
                    ervisit.put(
                        "principal_diagnosis",
                        principalDiagnosisId!!
                    )
                }
                //add admitting diagnosis
                val admittingDiagnosisSeqAndCoding = utils.getAdmittingDiagnosisCodingAndSequense(parentEobJson)
                var admittingDiagnosisId: String? = null
                if (admittingDiagnosisSeqAndCoding != null) {
                    val admittingDiagnosisJson = JSONObject()
                    // Example: claim "c1" with admitting sequence "2" gives
                    // "c1_ervisit_seq_2_admitting_diagnosis"; the same numeric-text rule holds for
                    // toInt.
                    admittingDiagnosisId = ervisitId + "_seq_" + admittingDiagnosisSeqAndCoding.first + "_admitting_diagnosis"
                    admittingDiagnosisJson.put(OutputModelConstants.type, "diagnosis")
                    admittingDiagnosisJson.put(
                        "sequence",
                        admittingDiagnosisSeqAndCoding.first.toInt()
                    )
                    admittingDiagnosisJson.put(
                        CommonConstants.coding,
                        admittingDiagnosisSeqAndCoding.second
                    )
                    admittingDiagnosisJson.put(
                        "original_id",
                        origId
                    )
                    admittingDiagnosisJson.put(OutputModelConstants.id, admittingDiagnosisId)
                    codes.put(admittingDiagnosisId, admittingDiagnosisJson)
                    ervisit.put(
                        "admitting_diagnosis",
                        admittingDiagnosisId
                    )
                    codes.put(admittingDiagnosisId, admittingDiagnosisJson)
                }

                // Set after the provider routing, so the claim's own facility replaces a
                // facility_npi taken from role 69 or 81.
                val facilityNpi = utils.addFacilityToNpiListAndGetNpi(parentEobJson, npis)
                if (facilityNpi != null) {
                    ervisit.put("facility_npi", facilityNpi)
                }

                val starDate = billablePeriod.getString(OutputModelConstants.start)
                val endDate = billablePeriod.getString(OutputModelConstants.end)
                // Stored before the services are added; the later put stores the same object under
                // the same key again.
                localLookupJson.put(ervisitId, ervisit)
                if (!originalMap.containsKey(origId)) {
                    originalMap[origId] = parentEobJson
                }

                //added services
                val itemArray = parentEobJson.getJSONArray("item")
                val size = itemArray.length()
                var arrayOfServices: JSONArray? = null
                var isAdded = false
                for (i in 0 until size) {
                    val item = itemArray.getJSONObject(i)
                    if (item.has("locationCodeableConcept")) {
                        val location = item.getJSONObject("locationCodeableConcept")
                        if (location.has(CommonConstants.coding)) {
                            val coding = location.getJSONArray(CommonConstants.coding)
                            for (i in 0 until coding.length()) {
                                val codingItem = coding.getJSONObject(i)
                                if (codingItem.has(CommonConstants.system) &&
                                    codingItem.has(CommonConstants.code)
                                ) {
                                    val system = codingItem.getString(CommonConstants.system)
                                    val code = codingItem.getString(CommonConstants.code)
                                    // Same place-of-service test as in the carrier scan, but with
                                    // no date check, since this visit's period is the claim's own;
                                    // every matching line becomes a service of this visit.
                                    if ((system == "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd" &&
                                                code == "20") || code == "23"
                                    ) {
                                        if (!originalMap.containsKey(id)) {
                                            originalMap.put(id, parentEobJson)
                                        }
                                        val itemSeqNo = if (item.has("sequence")) {
                                            item.getInt("sequence")
                                        } else {
                                            null
                                        }
                                        if (item.has("service")) {
                                            val service = item.getJSONObject("service")
                                            if (service.has(CommonConstants.coding)) {
                                                //store service object
                                                val code = service.getJSONArray(CommonConstants.coding)
                                                val serviceJson = JSONObject()
                                                // Example: list id "c1" with line sequence 3 gives
                                                // "c1_ervisit_service_seq_3". These services link
                                                // only the principal diagnosis, never the admitting
                                                // one.
                                                val service_id = id + "_ervisit_service_seq_" + itemSeqNo
                                                serviceJson.put(OutputModelConstants.type, "service")
                                                serviceJson.put(
                                                    OutputModelConstants.id,
                                                    service_id
                                                )
                                                serviceJson.put(
                                                    "original_id",
                                                    id
                                                )
                                                serviceJson.put(
                                                    "sequence",
                                                    itemSeqNo
                                                )
                                                serviceJson.put(CommonConstants.coding, code)
                                                if (principalDiagnosisId != null) {
                                                    serviceJson.put(
                                                        "principal_diagnosis",
                                                        principalDiagnosisId
                                                    )
                                                }
                                                val otherDiagnosisList =
                                                    utils.buildOtherDiagnosisList(parentEobJson, codes)
                                                otherDiagnosisList?.let {
                                                    if (it.size > 0) {
                                                        serviceJson.put(
                                                            "other_diagnosis",
                                                            it
                                                        )
                                                    }
                                                }

                                                // Here the role is ignored, and any number other
                                                // than "-1" goes straight to the service's
                                                // provider_npi.
                                                val attendingNpi = utils.addAndReturnProvider(parentEobJson, npis)
                                                if (attendingNpi.first != "-1") {
                                                    providerNpiServiceList.add(attendingNpi.first)
                                                    serviceJson.put("provider_npi", attendingNpi.first)
                                                }
                                                val facilityNpiService = utils.addFacilityToNpiListAndGetNpi(parentEobJson, npis)
                                                if (facilityNpiService != null) {
                                                    serviceJson.put("facility_npi", facilityNpiService)
                                                }
                                                codes.put(service_id, serviceJson)
                                                if (!originalMap.containsKey(id)) {
                                                    originalMap[id] = parentEobJson
                                                }
                                                if (arrayOfServices == null) {
                                                    arrayOfServices = JSONArray()
                                                }
                                                arrayOfServices.put(service_id)
                                                isAdded = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // As for inpatient and outpatient visits, the services key appears only when at
                // least one line matched.
                if (isAdded) {
                    ervisit.put("services", arrayOfServices!!)
                }
                localLookupJson.put(ervisitId, ervisit)
                if (!originalMap.containsKey(origId)) {
                    originalMap[origId] = parentEobJson
                }
            }
        }
    }
}
