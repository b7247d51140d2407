/*
 * Turns an inpatient or skilled-nursing claim into a hospitalization record, then links to it the
 * carrier-claim service lines that fall inside its billable period. addHospitalizations builds the
 * record and registers it in localLookupJson. It files the raw claim in originalMap and stores
 * admitting, principal and other diagnosis codings in lookup's "codes" object. It then calls
 * parseServicesForHospitalizations over the whole entry array. That second pass reads the billable
 * period the first one set, writes one service record per qualifying line into the same "codes"
 * object, and appends each record's id to the hospitalization's "services" array.
 */
package com.valdanix.android.hxservices.hp.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Beyond its FhirR2Utils helper the class keeps nothing between calls; results go into the maps,
 * lists and JSON objects passed in.
 */
class HospitalizationPreParser(val api: Api) {
    private val utils = FhirR2Utils(api)

    /**
     * The record is registered before the billable-period check. So a claim with no usable
     * billable period still leaves a bare hospitalization in localLookupJson, its raw claim in
     * originalMap and possibly its principal diagnosis in "codes".
     */
    @Throws(JSONException::class)
    fun addHospitalizations(
        entryJsonArray: JSONArray,
        resourceJson: JSONObject,
        originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject,
        id: String,
        npis: MutableList<String>,
        localLookupJson: JSONObject
    ) {

        // lookup must already hold a "codes" object, or getJSONObject throws JSONException before
        // the claim type is even checked.
        val lookupCodesJsonObject = lookup.getJSONObject("codes")

        val eobType = utils.getEobType(resourceJson)

        // Only INPATIENT and SNF claims go on; any other type returns before anything is written.
        if(eobType != "INPATIENT" && eobType != "SNF")
            return

        // Example: claim id "abc" gives "abc_hospitalization", and every derived key below starts
        // with it, such as "abc_hospitalization_admitting_diagnosis".
        val newId = "${id}_hospitalization"
        val hospitalizationJsonObject = JSONObject()
        hospitalizationJsonObject.put(OutputModelConstants.id, newId)
        hospitalizationJsonObject.put("original_id", id)

        if(id == "inpatient-5091722437")
            Log.d("TAG","sdfsd")

        hospitalizationJsonObject.put(OutputModelConstants.resourceType, OutputModelConstants.resourceType_Hospitalization)
        hospitalizationJsonObject.put(OutputModelConstants.type, OutputModelConstants.hospitalization)
        hospitalizationJsonObject.put(CommonConstants.claimType, eobType)

        val decodedJsonObject = JSONObject()
        decodedJsonObject.put(OutputModelConstants.deduplicationKey, newId)
        decodedJsonObject.put(OutputModelConstants.text, "hospitalization")
        decodedJsonObject.put(OutputModelConstants.shortText, "hospitalization")
        hospitalizationJsonObject.put("decodedObject", decodedJsonObject)
        // The object is stored now and filled in afterwards. org.json keeps the reference, so
        // later puts on hospitalizationJsonObject show up through localLookupJson too.
        localLookupJson.put(newId, hospitalizationJsonObject)

        //Big cross-reference map.
        if(!originalMap.containsKey(id)){
            // The first resource seen for an id is kept; a later one with the same id is only
            // logged and does not replace it.
            Log.d("found","id not found adding $id")
            originalMap[id] = resourceJson
        }else{
            Log.d("found","newId already found $id")
        }

        utils.addPrimaryProviderNpi(resourceJson,npis)
        // The same key is written again further down, where it is also linked from the
        // hospitalization. This early write is the one that remains when the claim has no billable
        // period.
        val principalDiagnosisModelObject = utils.getPrincipalDiagnosisCoding(resourceJson)
        principalDiagnosisModelObject?.let {
            lookupCodesJsonObject.put("${newId}_principal_diagnosis",principalDiagnosisModelObject)
        }

        // This NPI is also seeded into uniqueNpis, which parseServicesForHospitalizations
        // receives.
        val primaryProviderNpi = utils.addAndReturnPrimaryProviderNpi(resourceJson,npis)

        val uniqueNpis = mutableSetOf<String>()
        primaryProviderNpi?.let {
            uniqueNpis.add(it)
            hospitalizationJsonObject.put("provider_npi", it)
        }

        // A billable period without an end counts as none and is skipped below.
        val billablePeriodJsonObject = utils.getBillablePeriod(resourceJson)?.let { if (it.has("end")) it else null }
        var start : String? = null
        var end : String? = null
        // Carries the billable period's start and end strings into
        // parseServicesForHospitalizations, which compares each carrier line's dates against them.
        val billablePeriodDatePeriod = DatePeriod()
        // getString throws when the billable period has no "start", which fails the whole call.
        billablePeriodJsonObject?.let {
            start = billablePeriodJsonObject.getString("start")
            end = billablePeriodJsonObject.getString("end")
            billablePeriodDatePeriod.start = start
            billablePeriodDatePeriod.end = end
            hospitalizationJsonObject.put(OutputModelConstants.billablePeriod, billablePeriodJsonObject)
        }
        if(billablePeriodJsonObject == null)
            return
        // anyDiagnosis stays false and otherDiagnosisIds stays null unless a diagnosis entry with
        // a coded concept survives the filter below.
        var anyDiagnosis = false
        var otherDiagnosisIds: JSONArray? = null
        val admittingDiagnosisModelObject = utils.getAdmittingDiagnosisCoding(resourceJson)
        // These flags record whether an admitting or principal coding was found. The diagnosis
        // loop drops entries typed "admitting" or "principal" only when the matching flag is set.
        // So when no admitting coding was found, an entry typed "admitting" is kept as an other
        // diagnosis.
        var isPrincipal = false
        var isAdmitting = false
        admittingDiagnosisModelObject?.let{
            isAdmitting = true
            val newIdForModel = "${newId}_admitting_diagnosis"
            lookupCodesJsonObject.put(newIdForModel,admittingDiagnosisModelObject)
            // The hospitalization holds only the lookup key, not the coding; readers resolve it
            // through lookup's "codes" object.
            hospitalizationJsonObject.put("admitting_diagnosis", newIdForModel)
        }

        utils.getPrincipalDiagnosisCoding(resourceJson)?.let{
            isPrincipal = true
            val newIdForModel = "${newId}_principal_diagnosis"
            lookupCodesJsonObject.put(newIdForModel,it)
            hospitalizationJsonObject.put("principal_diagnosis", newIdForModel)
        }


        if (resourceJson.has("diagnosis")) {
            val diagnosisJSONArray = resourceJson.getJSONArray("diagnosis")
            // Each sequence gets its own object, so every "_other_diagnosis_seq_" entry holds only
            // its own codings.
            var outDiagnosisJsonObject = JSONObject()
            for (ii in 0 until diagnosisJSONArray.length()) {
                val diagnosisJSONObject = diagnosisJSONArray.getJSONObject(ii)
                // Set when any coding in any type of this entry names a role already captured
                // above; one match anywhere is enough to skip the entry.
                var seenPrincipalOrAdmitting = false
                if (diagnosisJSONObject.has(OutputModelConstants.type)) {
                    val typeArray = diagnosisJSONObject.getJSONArray(OutputModelConstants.type)
                    for (iii in 0 until typeArray.length()) {
                        val typeJsonObject = typeArray.getJSONObject(iii)
                        if (typeJsonObject.has(CommonConstants.coding)) {
                            val typeCodingArray = typeJsonObject.getJSONArray(CommonConstants.coding)
                            for (iiii in 0 until typeCodingArray.length()) {
                                val typeCodingJsonObject = typeCodingArray.getJSONObject(iiii)
                                if (typeCodingJsonObject.has(CommonConstants.code)) {
                                    val code = typeCodingJsonObject.getString(CommonConstants.code)
                                    if(isPrincipal && code == "principal")
                                        seenPrincipalOrAdmitting = true
                                    if(isAdmitting && code == "admitting")
                                        seenPrincipalOrAdmitting = true
                                }
                            }
                        }
                    }
                }
                if(seenPrincipalOrAdmitting)
                    continue
                var diagnosisSequence : String? = null
                if (diagnosisJSONObject.has("diagnosisCodeableConcept")) {
                    // getString throws when an entry has a diagnosisCodeableConcept but no
                    // "sequence", which aborts the whole call. An entry without a concept is
                    // passed over silently.
                    diagnosisSequence = diagnosisJSONObject.getString("sequence")
                    val diagnosisCodeableConcept = diagnosisJSONObject.getJSONObject("diagnosisCodeableConcept")
                    if (diagnosisCodeableConcept.has(CommonConstants.coding)) {
                        val diagnosisCodingArray = diagnosisCodeableConcept.getJSONArray(CommonConstants.coding)
                        outDiagnosisJsonObject = JSONObject()
                        outDiagnosisJsonObject.put(diagnosisSequence, diagnosisCodingArray)
                        // Example: sequence "3" gives key
                        // "abc_hospitalization_other_diagnosis_seq_3", whose value is {"3":
                        // [codings]}. Two entries with the same sequence write the same key and
                        // the later one wins, though both ids are listed.
                        val thisDiagnoiseNewId = newId + "_other_diagnosis_seq_" + diagnosisSequence
                        lookupCodesJsonObject.put(newId + "_other_diagnosis_seq_" + diagnosisSequence,outDiagnosisJsonObject)
                        if(otherDiagnosisIds == null)
                            otherDiagnosisIds = JSONArray()
                        otherDiagnosisIds.put(thisDiagnoiseNewId)
                        anyDiagnosis = true
                    }
                }
            }
        }
        // other_diagnosis is set only when at least one entry was added, so an empty array is
        // never written.
        if(anyDiagnosis) {
            hospitalizationJsonObject.put("other_diagnosis",otherDiagnosisIds)
        }

        // Must run after the billable period is stored. The service pass compares carrier lines
        // against billablePeriodDatePeriod and dereferences its start and end with !!.
        parseServicesForHospitalizations(uniqueNpis,hospitalizationJsonObject,billablePeriodDatePeriod,entryJsonArray,resourceJson,originalMap,lookup,id,npis)


        val srvProviderJSONArray = JSONArray()
        for (srvNpi in uniqueNpis) {
            srvProviderJSONArray.put(srvNpi)
        }

        // When a facility NPI is found it is written onto the hospitalization; npis is passed to
        // the helper as well.
        val facilityNpiN = utils.addFacilityToNpiListAndGetNpi(resourceJson,npis)
        facilityNpiN?.let {
            hospitalizationJsonObject.put("facility_npi",  facilityNpiN)
            //todo, why are we not putting facility_npis into the hospitalization?
        }

    }

    /**
     * Scans every entry of the bundle, not just the current claim. For each CARRIER resource with
     * items, each line is matched against the hospitalization by a location code and by dates.
     * Each match becomes a service record in "codes", and its id is appended to the
     * hospitalization's "services". Entries lacking "resource" or "id" are skipped.
     */
    private fun parseServicesForHospitalizations(uniqueNpis : MutableSet<String>, hospitalizationJsonObject: JSONObject, billablePeriodDatePeriod: DatePeriod, entryJsonArray: JSONArray, resourceJson: JSONObject, originalMap: MutableMap<String, JSONObject>, lookup: JSONObject, id: String, npis: MutableList<String>) {
        val lookupCodesJsonObject = lookup.getJSONObject("codes")
        val uniqueServiceKeys = JSONObject()
        for (entryIndex in 0 until entryJsonArray.length()) {
            val entryJsonObject = entryJsonArray.getJSONObject(entryIndex)
            if (entryJsonObject.has("resource")) {
                val resourceJsonObject = entryJsonObject.getJSONObject("resource")
                if (resourceJsonObject.has("id")) {
                    val resourceId = resourceJsonObject.getString("id")
                    if(resourceId == "carrier-24473752887")
                        Log.d("TAG","thisid")
                    val type = utils.getEobType(resourceJsonObject)
                    if (type == "CARRIER") {
                        if (resourceJsonObject.has("item")) {
                            // Stored once per carrier claim that has items, whether or not any of
                            // its lines qualify. Its original_id is the hospitalization's claim
                            // id, not the carrier claim's id, and its key looks like
                            // "c1_admitting_diagnosis".
                            val admittingDiagnosisModelObject = utils.getAdmittingDiagnosisCoding(resourceJsonObject)
                            val newIdForModel = resourceId + "_admitting_diagnosis"
                            admittingDiagnosisModelObject?.let{
                                val diagnosisTempJsonObject = JSONObject()
                                diagnosisTempJsonObject.put(OutputModelConstants.type, "diagnosis")
                                diagnosisTempJsonObject.put(OutputModelConstants.id, newIdForModel)
                                diagnosisTempJsonObject.put("original_id", id)
                                diagnosisTempJsonObject.put(CommonConstants.coding, admittingDiagnosisModelObject)

                                lookupCodesJsonObject.put(newIdForModel,diagnosisTempJsonObject)
                            }

                            val servicesJsonArray = resourceJsonObject.getJSONArray("item")
                            for (serviceIndex in 0 until servicesJsonArray.length()) {
                                val serviceJsonObject =  servicesJsonArray.getJSONObject(serviceIndex)
                                if (serviceJsonObject.has("servicedPeriod")) {

                                    val servicedPeriodJsonObject = serviceJsonObject.getJSONObject("servicedPeriod")
                                    // A missing start or end falls back to
                                    // CommonConstants.beginningOfTime, so every line has non-null
                                    // dates for the comparison below.
                                    var start : String = CommonConstants.beginningOfTime
                                    var end : String = CommonConstants.beginningOfTime

                                    if(servicedPeriodJsonObject.has(CommonConstants.start))
                                        start = servicedPeriodJsonObject.getString(CommonConstants.start)
                                    if(servicedPeriodJsonObject.has(CommonConstants.end))
                                        end = servicedPeriodJsonObject.getString(CommonConstants.end)

                                    val serviceDatePeriod = DatePeriod()
                                    serviceDatePeriod.start = start
                                    serviceDatePeriod.end = end



                                    // Lines without a location concept or a sequence are dropped
                                    // here, after their dates have been read.
                                    if(!serviceJsonObject.has("locationCodeableConcept") || !serviceJsonObject.has("sequence") )
                                        continue
                                    var newIdForServiceSequence = -1
                                    val thisServiceSequenceString = serviceJsonObject.getString("sequence")
                                    val locationCodeableConcept = serviceJsonObject.getJSONObject("locationCodeableConcept")

                                    if (!locationCodeableConcept.has(CommonConstants.coding))
                                        continue
                                    var anyServices = false
                                    // Read afresh for each line, so ids appended by earlier lines
                                    // and earlier carrier claims are kept and extended rather than
                                    // replaced.
                                    var serviceSequenceJsonArray: JSONArray? = hospitalizationJsonObject.optJSONArray("services")
                                    val codingArray = locationCodeableConcept.getJSONArray(CommonConstants.coding)
                                    for (codingIndex in 0 until codingArray.length()) {
                                        val codingJsonObject = codingArray.getJSONObject(codingIndex)
                                        // Only codings from the single fixed system are
                                        // considered; codings from other systems, or with no code,
                                        // are skipped.
                                        if (!codingJsonObject.has(CommonConstants.system) || !(codingJsonObject.getString(CommonConstants.system) == "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd") )
                                            continue

                                        if (!codingJsonObject.has(CommonConstants.code))
                                            continue

                                        val code = codingJsonObject.getString(CommonConstants.code)

                                        // Only the listed location codes qualify; any other code
                                        // leaves the line out.
                                        when (code) {
                                            "31","21","32", "51","54","61" -> {

                                                // Containment is a string comparison. With ISO
                                                // dates, a line from "2020-01-03" to "2020-01-05"
                                                // inside a billable period from "2020-01-01" to
                                                // "2020-01-10" passes, while one ending "2020-01-11"
                                                // fails. This orders dates correctly only when both
                                                // sides use the same format.
                                                if(serviceDatePeriod.start!! >= billablePeriodDatePeriod.start!! && serviceDatePeriod.end!! <= billablePeriodDatePeriod.end!!) {

                                                    // Only the qualifying line is added, when it has a
                                                    // service coding and a sequence.
                                                    for (lineServiceIndex in 0 until servicesJsonArray.length()) {
                                                        // The inner loop acts only at serviceIndex, the line
                                                        // whose location and dates were just checked.
                                                        if (lineServiceIndex != serviceIndex) continue
                                                        val lineServiceObject = servicesJsonArray.getJSONObject(lineServiceIndex)
                                                        if (lineServiceObject.has("service")) {
                                                            val lineServiceCodingObject =
                                                                lineServiceObject.getJSONObject("service")
                                                            if (lineServiceCodingObject.has(CommonConstants.coding) && lineServiceObject.has(
                                                                    "sequence"
                                                                )
                                                            ) {
                                                                val lineServiceCodingArray =
                                                                    lineServiceCodingObject.getJSONArray(CommonConstants.coding)
                                                                // getInt throws JSONException when the line's
                                                                // sequence is not numeric.
                                                                val lineServiceSequence = lineServiceObject.getInt("sequence")
                                                                val serviceJsonObject = JSONObject()
                                                                newIdForServiceSequence =
                                                                    lineServiceSequence
                                                                // Example: carrier claim "c1" with line sequence 2
                                                                // gives "c1_hospitalization_service_seq_2". The key
                                                                // carries no hospitalization id, so a line inside
                                                                // two hospitalizations' periods is stored under one
                                                                // key and listed by both.
                                                                val newIdForSequence = resourceId + "_hospitalization_service_seq_" + newIdForServiceSequence

                                                                serviceJsonObject.put(
                                                                    OutputModelConstants.type, "service"
                                                                )

                                                                serviceJsonObject.put(OutputModelConstants.id, newIdForSequence)
                                                                serviceJsonObject.put("original_id", resourceId)
                                                                serviceJsonObject.put("sequence", lineServiceSequence)
                                                                serviceJsonObject.put(CommonConstants.coding, lineServiceCodingArray)
                                                                admittingDiagnosisModelObject?.let{
                                                                    serviceJsonObject.put("admitting_diagnosis", newIdForModel)
                                                                }
                                                                // Built from the whole carrier claim, not the single
                                                                // line, and attached to each qualifying line only
                                                                // when non-empty.
                                                                val otherDiagnosesUnique  = utils.buildOtherDiagnosisList(resourceJsonObject,lookupCodesJsonObject)
                                                                if(otherDiagnosesUnique!= null && otherDiagnosesUnique.size > 0){
                                                                    serviceJsonObject.put("other_diagnosis",otherDiagnosesUnique)
                                                                }

                                                                // first is the NPI, with "-1" meaning none; second
                                                                // is a role. No role puts the NPI in provider_npi,
                                                                // roles "69" and "81" put it in facility_npi, and
                                                                // any other role sets neither.
                                                                val npiNubmerPair = utils.addAndReturnProvider(resourceJsonObject,npis)
                                                                val npiNumber = npiNubmerPair.first
                                                                val practitionerRole = npiNubmerPair.second
                                                                if(npiNumber != "-1") {
                                                                    val uniqueNpiKeySet =
                                                                        JSONArray()
                                                                    if(practitionerRole != null){
                                                                        val isFacility = when(practitionerRole) {
                                                                            "69","81" -> {
                                                                                true
                                                                            }
                                                                            else -> {
                                                                                false
                                                                            }
                                                                        }
                                                                        if(isFacility)
                                                                            serviceJsonObject.put("facility_npi",  npiNumber)
                                                                    }else{
                                                                        serviceJsonObject.put("provider_npi",  npiNumber)
                                                                    }
                                                                }

                                                                // When the claim yields a facility NPI it replaces
                                                                // any facility_npi set from the role above, since
                                                                // put overwrites.
                                                                val facilityNpiN = utils.addFacilityToNpiListAndGetNpi(resourceJsonObject,npis)
                                                                facilityNpiN?.let {
                                                                    serviceJsonObject.put("facility_npi",  facilityNpiN)
                                                                    //todo, why are we not putting facility_npis into the hospitalization?
                                                                }
                                                                lookupCodesJsonObject.put(
                                                                    newIdForSequence,
                                                                    serviceJsonObject
                                                                )

                                                                // As in addHospitalizations, the first resource
                                                                // stored for an id is kept.
                                                                if (!originalMap.containsKey(resourceId))
                                                                    originalMap[resourceId] =
                                                                        resourceJsonObject

                                                                // Ids are appended to the hospitalization's existing
                                                                // "services" array, so matches from every line and
                                                                // claim are kept.
                                                                if(serviceSequenceJsonArray == null)
                                                                    serviceSequenceJsonArray = JSONArray()
                                                                serviceSequenceJsonArray.put(newIdForSequence)
                                                                anyServices = true
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Written back only when this line added an id; the array may
                                    // already hold earlier ids, which stay in it.
                                    if(anyServices){
                                        hospitalizationJsonObject.put("services",serviceSequenceJsonArray)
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
