/*
 * Turns an inpatient or skilled-nursing claim into a hospitalization record and registers its
 * diagnoses and linked services in shared lookup tables. addHospitalizations builds the record,
 * puts it into localLookupJson, keeps the source claim in originalMap, and stores diagnosis
 * codings in the "codes" table of lookup under ids derived from "<id>_hospitalization". It stops
 * there unless the claim has a billable period with an end. Otherwise it sorts the claim's
 * diagnoses into admitting, principal and other, then calls parseServicesForHospitalizations. That
 * method scans CARRIER claims in the same entry array for lines whose place of service qualifies
 * and whose serviced dates fall inside that period. Provider and facility NPIs found along the way
 * are appended to the caller's npis list through FhirR2Utils, and every result is written by
 * mutating the passed JSON objects, map and list rather than returned.
 */
package com.valdanix.android.hxservices.medicare.preparsing

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONArray
import org.json.JSONObject

/**
 * Its only state is the FhirR2Utils helper built from api in init, so each call works only on the
 * objects passed to it.
 */
class HospitalizationPreParser(val api: Api) {

    private lateinit var utils: FhirR2Utils

    init {
        utils = FhirR2Utils(api)
    }

    /**
     * lookup must hold a "codes" object, or getJSONObject throws before the claim type is even
     * checked. resourceJson is one claim and id is its id. Claims whose type is neither INPATIENT
     * nor SNF leave every argument untouched.
     */
    fun addHospitalizations(entryJsonArray: JSONArray,
                            resourceJson: JSONObject,
                            originalMap: MutableMap<String, JSONObject>,
                            lookup: JSONObject,
                            id: String,
                            npis: MutableList<String>,
                            localLookupJson: JSONObject) {
        val codesLookup = lookup.getJSONObject("codes")
        val hxType = utils.getEobType(resourceJson)

        if (hxType == "INPATIENT" || hxType == "SNF") {
            // Example: id "abc" gives "abc_hospitalization", and every derived id appends a suffix
            // to that, such as "abc_hospitalization_principal_diagnosis".
            val newId = "${id}_hospitalization"
            val hospitalizationObject = JSONObject()
            hospitalizationObject.put(OutputModelConstants.id, newId)
            hospitalizationObject.put("original_id", id)
            if (id == "inpatient-5091722437") {
                Log.d("TAG", "sdfsd")
            }
            hospitalizationObject.put(OutputModelConstants.resourceType, OutputModelConstants.resourceType_Hospitalization)
            hospitalizationObject.put(OutputModelConstants.type, OutputModelConstants.hospitalization)
            hospitalizationObject.put(CommonConstants.claimType, hxType)

            val decodedObject = JSONObject()
            decodedObject.put(OutputModelConstants.deduplicationKey, newId)
            decodedObject.put(OutputModelConstants.text, "hospitalization")
            decodedObject.put(OutputModelConstants.shortText, "hospitalization")
            hospitalizationObject.put("decodedObject", decodedObject)

            // The record is registered before it is filled. The same reference is stored, so
            // fields put later still appear in localLookupJson, including when the method returns
            // early below.
            localLookupJson.put(newId, hospitalizationObject)

            // update original map, for when we need to lookup this object
            if (!originalMap.containsKey(id)) {
                // First writer wins: an entry already under this id is kept and not replaced.
                Log.d("found","id not found adding $id")
                originalMap[id] = resourceJson
            } else {
                Log.d("found","newId already found $id")
            }

            utils.addPrimaryProviderNpi(resourceJson, npis)

            // Principal Diagnosis
            val principalDiagnosisObject = utils.getPrincipalDiagnosisCoding(resourceJson)
            // This puts the principal coding into codes even when the method returns early below.
            // The record only links to it in the later block, which puts the same key again.
            if (principalDiagnosisObject != null) {
                val principalDiagnosisCodeId = "${newId}_principal_diagnosis"
                codesLookup.put(principalDiagnosisCodeId, principalDiagnosisObject)
            }

            // The returned NPI, if any, becomes provider_npi and is the only entry in
            // hxProviderNpis.
            val primaryProviderNpi = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
            val hxProviderNpis = mutableSetOf<String>()
            if (primaryProviderNpi != null) {
                hxProviderNpis.add(primaryProviderNpi)
                hospitalizationObject.put("provider_npi", primaryProviderNpi)
            }

            // Both "start" and "end" are read with getString, so a period without a start throws.
            // One without an end counts as none and is skipped below, as in ErVisitPreParser.
            val billingPeriod = utils.getBillablePeriod(resourceJson)?.let { if (it.has("end")) it else null }
            // hxPeriod is filled only from a billable period with an end, and service lines are
            // later compared against it.
            val hxPeriod = DatePeriod()
            if (billingPeriod != null) {
                hxPeriod.start = billingPeriod.getString("start")
                hxPeriod.end = billingPeriod.getString("end")
                hospitalizationObject.put(OutputModelConstants.billablePeriod, billingPeriod)
            }
            // Without such a period, the record stays in localLookupJson with its ids, claim type
            // and any provider_npi, but gets no diagnosis links, services or facility_npi.
            if (billingPeriod == null) {
                return
            }

            // first: principal diagnosis added, second: admitting diagnosis added
            var diagnosisAddedPair = Pair(0, 0)

            // Admitting Diagnosis
            val admittingDiagnosisObject = utils.getAdmittingDiagnosisCoding(resourceJson)
            // diagnosisAddedPair records which codings were extracted: (1,1) when both exist,
            // (0,1) for only admitting, (1,0) for only principal and (0,0) for neither. The loop
            // below uses it to know which typed entries are already covered.
            if (admittingDiagnosisObject != null) {
                diagnosisAddedPair = Pair(0, 1)
                val admittingDiagnosisCodeId = "${newId}_admitting_diagnosis"
                codesLookup.put(admittingDiagnosisCodeId, admittingDiagnosisObject)
                hospitalizationObject.put("admitting_diagnosis", admittingDiagnosisCodeId)
            }

            // Principal Diagnosis
            val principalDiagnosisObject2 = utils.getPrincipalDiagnosisCoding(resourceJson)
            if (principalDiagnosisObject2 != null) {
                diagnosisAddedPair = Pair(1, diagnosisAddedPair.second)
                val principalDiagnosisCodeId = "${newId}_principal_diagnosis"
                codesLookup.put(principalDiagnosisCodeId, principalDiagnosisObject2)
                hospitalizationObject.put("principal_diagnosis", principalDiagnosisCodeId)
            }

            // Loading up the resourceJson diagnosis array
            var diagnosisAddedAlready = false
            var otherDiagnosisArray: JSONArray? = null
            // Each entry is either skipped as already covered or, if it has a
            // diagnosisCodeableConcept with a coding, stored as an other diagnosis. Entries
            // lacking either of those are dropped without notice.
            if (resourceJson.has("diagnosis")) {
                val diagnosisArray: JSONArray = resourceJson.getJSONArray("diagnosis")
                for (diagIndex in 0 until diagnosisArray.length()) {
                    val diagnosisObject = diagnosisArray.getJSONObject(diagIndex)
                    // For now we assume diagnosis never only has a coding not sure if that's the case
                    // "diagnosis": [
                    //      {
                    //        "sequence": 1,
                    //        "diagnosisCodeableConcept": {
                    //          "coding": [            {              "system": "http://hl7.org/fhir/sid/ icd-10",              "version": "2022",              "code": "M40.202",              "display": "Unspecified kyphosis, cervical region"            }          ]        },
                    //        "type": [          {            "coding": [              {                "system": "https://bluebutton.cms.gov/resources/variables/clm_dgns_prstd_ind",                "code": "N",                "display": "Non-POA exempt"              }            ]          }        ]      },
                    if (diagnosisObject.has(OutputModelConstants.type)) {
                        // An entry is skipped when one of its type codings reads "principal" and a
                        // principal coding was extracted, or reads "admitting" and an admitting
                        // coding was. For example, with the pair (0,1) a "principal"-typed entry
                        // is kept as an other diagnosis. Entries with no type are never skipped.
                        val typeArray = diagnosisObject.getJSONArray(OutputModelConstants.type)
                        var diagnosisFound = false
                        // Check if this is the admitting diagnosis or the principal diagnosis
                        for (typeIndex in 0 until typeArray.length()) {
                            val typeObject = typeArray.getJSONObject(typeIndex)
                            if (typeObject.has(CommonConstants.coding)) {
                                val codingArray = typeObject.getJSONArray(CommonConstants.coding)
                                for (codingIndex in 0 until codingArray.length()) {
                                    val codingObject = codingArray.getJSONObject(codingIndex)
                                    if (codingObject.has(CommonConstants.code)) {
                                        val codingCode = codingObject.getString(CommonConstants.code) // principal, admitting etc
                                        if (diagnosisAddedPair.first == 1 && codingCode == "principal") {
                                            diagnosisFound = true
                                        }
                                        if (diagnosisAddedPair.second == 1 && codingCode == "admitting") {
                                            diagnosisFound = true
                                        }

                                        // if we've already added the diagnosis then this is either the principal or the admitting diagnosis
                                        // skip adding them
                                        // if we have NOT added the diagnosis yet then we should add if it's not part of the type coding
                                        // from above
                                    }
                                }
                            }
                        }
                        if (diagnosisFound) {
                            continue
                        }
                    }

                    // So far after filtering only the other diagnosis between entries are left
                    // Add these other diagnosis
                    if (diagnosisObject.has("diagnosisCodeableConcept")) {
                        // The sequence is both the key of the stored object and the id suffix.
                        // Sequence 3 on claim "abc" gives
                        // "abc_hospitalization_other_diagnosis_seq_3", mapped to {"3": coding
                        // array}. Two entries with the same sequence share one id, so the later
                        // put in codes replaces the earlier one while the array lists the id
                        // twice.
                        val diagnosisSequence = diagnosisObject.getString("sequence") // 1,2,3 ...
                        val diagnosisCodableConcept = diagnosisObject.getJSONObject("diagnosisCodeableConcept")  // CodableConcept for this diagnosis sequence
                        if (diagnosisCodableConcept.has(CommonConstants.coding)) {
                            val diagnosisObjectTemp = JSONObject()
                            diagnosisObjectTemp.put(diagnosisSequence, diagnosisCodableConcept.getJSONArray(CommonConstants.coding))
                            // Create an id for this object
                            val otherDiagnosisCodeId = "${newId}_other_diagnosis_seq_${diagnosisSequence}"
                            codesLookup.put(otherDiagnosisCodeId, diagnosisObjectTemp)
                            if (otherDiagnosisArray == null) {
                                otherDiagnosisArray = JSONArray()
                            }
                            otherDiagnosisArray.put(otherDiagnosisCodeId)
                            diagnosisAddedAlready = true
                        }
                    }
                }
            }
            // otherDiagnosisArray is non-null exactly when this flag is set, so the record never
            // gets an empty or null other_diagnosis.
            if (diagnosisAddedAlready) {
                hospitalizationObject.put("other_diagnosis", otherDiagnosisArray)
            }
            // This runs only for claims with an ended billable period, because hxPeriod's start
            // and end must be set for the date checks inside.
            parseServicesForHospitalizations(hxProviderNpis, hospitalizationObject, hxPeriod,
                    entryJsonArray, resourceJson, originalMap, lookup, id, npis)

            val providers = JSONArray()
            for (npi in hxProviderNpis) {
                providers.put(npi)
            }

            // The helper appends the facility NPI to npis. When one is found, it is also written
            // as facility_npi on the record.
            val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)
            if (facilityNpi != null) {
                hospitalizationObject.put("facility_npi", facilityNpi)
            }
        }
    }

    /**
     * A carrier line becomes a service of this hospitalization when its location coding in the
     * line place-of-service system carries one of the listed codes and its serviced period lies
     * within hospitalizationPeriod. Each such service is stored in codes, and its id is appended
     * to the record's "services" array. hospitalizationPeriod must have start and end set.
     */
    private fun parseServicesForHospitalizations(hxProviderNpis: MutableSet<String>, hospitalizationObject: JSONObject,
                                                 hospitalizationPeriod: DatePeriod, entriesJsonArray: JSONArray,
                                                 resourceJson: JSONObject, originalMap: MutableMap<String, JSONObject>,
                                                 lookup: JSONObject, id: String, npis: MutableList<String>) {
        val codesLookup = lookup.getJSONObject("codes")

        val thisPlaceOfServiceLookupJson = JSONObject()
        // Every entry is visited for each hospitalization, so a carrier claim whose lines fall
        // inside several stays is linked to each of them.
        for (entryIndex in 0 until entriesJsonArray.length()) {
            val entry = entriesJsonArray.getJSONObject(entryIndex)
            // Entries without a resource or an id, of a type other than CARRIER, or without item
            // lines are passed over.
            if (!entry.has("resource")) {
                continue
            }
            val resource = entry.getJSONObject("resource")
            if (!resource.has("id")) {
                continue
            }
            val newId = resource.getString("id")
            if (newId == "carrier-24473752887") {
                Log.d("TAG", "thisid")
            }
            if (utils.getEobType(resource) != "CARRIER") {
                continue
            }
            if (!resource.has("item")) {
                continue
            }

            // Add each of the diagnosis
            val admittingDiagCodableConceptArray = utils.getAdmittingDiagnosisCoding(resource)
            // A carrier claim's admitting diagnosis is stored once per claim, before any line is
            // checked, so it lands in codes even if no line qualifies. Its original_id is the
            // hospitalization's id, not the carrier claim's.
            var admittingDiagnosisCodeId: String? = null
            if (admittingDiagCodableConceptArray != null) {
                val diagnosisObject = JSONObject()
                admittingDiagnosisCodeId = "${newId}_admitting_diagnosis"
                diagnosisObject.put(OutputModelConstants.type, "diagnosis")
                diagnosisObject.put(OutputModelConstants.id, admittingDiagnosisCodeId)
                diagnosisObject.put("original_id", id)
                diagnosisObject.put(CommonConstants.coding, admittingDiagCodableConceptArray)
                if (admittingDiagnosisCodeId != null) {
                    codesLookup.put(admittingDiagnosisCodeId, diagnosisObject)
                }
            }

            val itemArray = resource.getJSONArray("item")
            for (itemIndex in 0 until itemArray.length()) {
                val itemObject = itemArray.getJSONObject(itemIndex)
                if (itemObject.has("servicedPeriod")) {
                    val servicePeriod = itemObject.getJSONObject("servicedPeriod")
                    // A missing start or end falls back to CommonConstants.beginningOfTime, so a
                    // line with only one side still reaches the date check.
                    var startDate = CommonConstants.beginningOfTime
                    var endDate = CommonConstants.beginningOfTime
                    if (servicePeriod.has(CommonConstants.start)) {
                        startDate = servicePeriod.getString(CommonConstants.start)
                    }
                    if (servicePeriod.has(CommonConstants.end)) {
                        endDate = servicePeriod.getString(CommonConstants.end)
                    }
                    val servicePeriodHxObject = DatePeriod()
                    servicePeriodHxObject.start = startDate
                    servicePeriodHxObject.end = endDate

                    if (itemObject.has("locationCodeableConcept") && itemObject.has("sequence")) {
                        itemObject.getString("sequence")
                        val locationObj = itemObject.getJSONObject("locationCodeableConcept")
                        // optJSONArray returns the stored array itself, so ids are appended
                        // straight into the record. serviceAdded only matters for writing back an
                        // array created here.
                        var serviceAdded = false
                        // New ids are appended to the services already linked by earlier lines.
                        var serviceIdsJsonArray: JSONArray? = hospitalizationObject.optJSONArray("services")
                        if (locationObj.has(CommonConstants.coding)) {
                            val codingArray = locationObj.getJSONArray(CommonConstants.coding)
                            for (codingObjectIndex in 0 until codingArray.length()) {
                                val codingObject = codingArray.getJSONObject(codingObjectIndex)
                                // Only codings from the line place-of-service system count. Any
                                // other system, or a code outside the list, leaves the line out.
                                if (codingObject.has(CommonConstants.system) &&
                                        codingObject.getString(CommonConstants.system) == "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd") {

                                    // Check the line place of service
                                    if (codingObject.has(CommonConstants.code)) {
                                        val code = codingObject.getString(CommonConstants.code)
                                        // Line place of service codes that count toward the hospitalization
                                        if (code in listOf("21", "31", "32", "51", "54", "61")) {
                                            // Check the dates to make sure the service is within the hospitalization period
                                            if (hospitalizationPeriod.start!! <= servicePeriodHxObject.start!! &&
                                                    hospitalizationPeriod.end!! >= servicePeriodHxObject.end!!) {

                                                // Only the qualifying line becomes a service entry,
                                                // when it has a service coding and a sequence.
                                                for (serviceIndex in 0 until itemArray.length()) {
                                                    // Every index but the current line is skipped, so
                                                    // this inner loop handles exactly the line that
                                                    // passed the checks above.
                                                    if (serviceIndex != itemIndex) continue
                                                    val service = itemArray.getJSONObject(serviceIndex)
                                                    if (service.has("service")) {
                                                        val serviceJson = service.getJSONObject("service")
                                                        if (serviceJson.has(CommonConstants.coding) && service.has("sequence")) {
                                                            // getInt throws if the sequence is neither a number
                                                            // nor a numeric string.
                                                            val sequenceInt = service.getInt("sequence")
                                                            val serviceCodeArray = serviceJson.getJSONArray(CommonConstants.coding)
                                                            // Example: sequence 2 on carrier claim "xyz" gives
                                                            // "xyz_hospitalization_service_seq_2". The id does
                                                            // not name the hospitalization, so stays sharing a
                                                            // carrier line share one service entry.
                                                            val thisServiceId = "${newId}_hospitalization_service_seq_${sequenceInt}"
                                                            val thisService = JSONObject()
                                                            thisService.put(OutputModelConstants.type, "service")
                                                            thisService.put(OutputModelConstants.id, thisServiceId)
                                                            thisService.put("original_id", newId)
                                                            thisService.put("sequence", sequenceInt)
                                                            thisService.put(CommonConstants.coding, serviceCodeArray)
                                                            if (admittingDiagnosisCodeId != null) {
                                                                thisService.put("admitting_diagnosis", admittingDiagnosisCodeId)
                                                            }
                                                            // The list is built from the whole carrier claim
                                                            // rather than from this line.
                                                            val otherDiagnosisIds = utils.buildOtherDiagnosisList(resource, codesLookup)
                                                            if (otherDiagnosisIds != null && otherDiagnosisIds.size > 0) {
                                                                thisService.put("other_diagnosis", otherDiagnosisIds)
                                                            }

                                                            // Get the provider
                                                            val providerNpiAndServiceCode = utils.addAndReturnProvider(resource, npis)
                                                            val providerNpi = providerNpiAndServiceCode.first
                                                            val serviceTypeCode = providerNpiAndServiceCode.second
                                                            // "-1" means no provider was found. With a type
                                                            // code, only 69 or 81 set facility_npi and any other
                                                            // code sets nothing. Without a type code, the NPI
                                                            // becomes provider_npi.
                                                            if (providerNpi != "-1") {
                                                                val serviceLocationJsonArray = JSONArray()
                                                                if (serviceTypeCode != null) {
                                                                    // These type codes are treated as facilities
                                                                    if (serviceTypeCode == "69" || serviceTypeCode == "81") {
                                                                        thisService.put("facility_npi", providerNpi)
                                                                    }
                                                                } else {
                                                                    thisService.put("provider_npi", providerNpi)
                                                                }
                                                            }
                                                            // A facility found on the claim replaces any
                                                            // facility_npi set just above.
                                                            val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resource, npis)
                                                            if (facilityNpi != null) {
                                                                thisService.put("facility_npi", facilityNpi)
                                                            }
                                                            // The service is keyed by its id, so a repeated id
                                                            // replaces the earlier object.
                                                            codesLookup.put(thisServiceId, thisService)

                                                            // The carrier claim is kept under its own id so it
                                                            // can be looked up later. First writer wins.
                                                            if (!originalMap.containsKey(newId)) {
                                                                originalMap[newId] = resource
                                                            }
                                                            if (serviceIdsJsonArray == null) {
                                                                serviceIdsJsonArray = JSONArray()
                                                            }
                                                            serviceIdsJsonArray.put(thisServiceId) // this is the ids to the services on the hospitalization
                                                            serviceAdded = true
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // If the service was added we link this code to the services in the hospitalization
                        if (serviceAdded) {
                            hospitalizationObject.put("services", serviceIdsJsonArray)
                        }
                    }
                }
            }
        }
        return
    }
}
