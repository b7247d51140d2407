/*
 * Builds outpatient-visit records from Explanation-of-Benefit bundles. OUTPATIENT claims are
 * collected during the scan and converted afterwards. CARRIER claims are converted immediately,
 * but only when one of their item lines has a place-of-service code from a fixed set. Both routes
 * go through createOutpatientVisit, which puts the visit in localLookupJson, puts its
 * principal-diagnosis and service records in lookup's "codes", stores the raw claim in originalMap
 * if absent, and registers NPIs through FhirR2Utils on the shared npis list. Because of this
 * split, carrier-derived visits are written before any outpatient one, whatever the bundle order.
 * Ids come from the claim id plus fixed suffixes, so reprocessing a claim overwrites its earlier
 * entries.
 */
package com.valdanix.android.hxservices.medicare.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one FhirR2Utils, built from the Api, for all bundles and claims this parser handles.
 */
class OutpatientVisitPreParser (val api: Api) {

    private var utils: FhirR2Utils

    init {
        utils = FhirR2Utils(api)
    }

    /**
     * Bundles without "entry" and entries without "resource" are skipped. Claim types other than
     * OUTPATIENT and CARRIER are ignored. lookup must contain "codes", or getJSONObject throws
     * before any bundle is read.
     */
    fun addOutpatientVisit(bundles: List<JSONObject>, originalMap: MutableMap<String, JSONObject>, lookup:JSONObject,
                           npis: MutableList<String>, localLookupJson:JSONObject){
        val codes = lookup.getJSONObject("codes")

        // OUTPATIENT claims are deferred until every bundle has been scanned. CARRIER claims are
        // handled inline.
        val outpatientVisits: MutableList<JSONObject> = ArrayList()
        for (bundle in bundles) {

            if (bundle.has("entry")) {

                val entries = bundle.getJSONArray("entry")
                for (j in 0 until entries.length()) {
                    val jsonObject = entries.getJSONObject(j)

                    if (jsonObject.has("resource")) {
                        val resourceJson = jsonObject.getJSONObject("resource")


                        val type = utils.getEobType(resourceJson)
                        if (type == "OUTPATIENT") {
                            outpatientVisits.add(resourceJson)
                        } else if (type == "CARRIER") {

                            // the claim.carrier does have place of service - which might indicate a hospital visit
                            // given that the outpatient above is not populated with these visits

                            parseCarrierClaimForOutpatientVisit(resourceJson, originalMap, lookup, npis, localLookupJson)
                        }

                    }
                }
            }
        }


        val uniqueOutpatientIds = ArrayList<String>()
        for (resourceJson in outpatientVisits) {
            // Every collected claim must carry an id, or getString throws and stops the whole
            // call.
            var originalId = resourceJson.getString(OutputModelConstants.id)
            if (!uniqueOutpatientIds.contains(originalId)) {
                uniqueOutpatientIds.add(originalId)
            }
            // This runs for every collected claim, repeats included. A later claim with the same
            // id overwrites the keys written by the earlier one.
            createOutpatientVisit(originalId, resourceJson, npis, codes, localLookupJson, originalMap)
        }
    }

    /**
     * Writes the visit record to localLookupJson before reading items. Returns false only when the
     * claim has no "item" array, and true otherwise, even when no service was found. For id "x"
     * the visit id is "x_outpatient_visit".
     */
    private fun createOutpatientVisit(id: String, resourceJson: JSONObject, npis: MutableList<String>,
                                      codes: JSONObject, localLookupJson:JSONObject, originalMap: MutableMap<String, JSONObject>): Boolean {
        val originalId = id
        val newId = id + "_outpatient_visit"
        val type = utils.getEobType(resourceJson)

        val outpatientVisitObject = JSONObject()
        outpatientVisitObject.put(OutputModelConstants.id, newId)
        outpatientVisitObject.put("original_id", originalId)
        outpatientVisitObject.put(OutputModelConstants.resourceType, OutputModelConstants.outpatientVisit)
        outpatientVisitObject.put(OutputModelConstants.type, OutputModelConstants.outpatientVisit)

        outpatientVisitObject.put(CommonConstants.claimType, type)

        // Adds the primary provider and returns its NPI, NPI is null if no match
        val primaryProviderNpi = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)

        // The set removes duplicate NPIs. If the primary and the provider NPI are both "A",
        // provider_npis ends up as ["A"].
        val npiList = mutableSetOf<String>()

        if (primaryProviderNpi != null) {
            npiList.add(primaryProviderNpi)
            outpatientVisitObject.put("primary_npi", primaryProviderNpi)
        }

        val principalDiagnosisCoding = utils.getPrincipalDiagnosisCoding(resourceJson)
        var principalDiagnosisId:String? = null
        if (principalDiagnosisCoding != null) {
            val principalDiagnosisObj = JSONObject()
            // For claim "x" this gives "x_outpatient_visit_principal_diagnosis". Each service
            // links to that id.
            principalDiagnosisId = newId + "_principal_diagnosis"
            principalDiagnosisObj.put(OutputModelConstants.type, "diagnosis")
            principalDiagnosisObj.put(OutputModelConstants.id, principalDiagnosisId)
            principalDiagnosisObj.put("original_id", originalId)
            principalDiagnosisObj.put(CommonConstants.coding, principalDiagnosisCoding)
            codes.put(principalDiagnosisId, principalDiagnosisObj)
            outpatientVisitObject.put("principal_diagnosis", principalDiagnosisId)
        }

        val proivderAndFacility = utils.addAndReturnProvider(resourceJson, npis)
        val providerNpi = proivderAndFacility.first
        val facility = proivderAndFacility.second
        // When facility is null, the NPI becomes provider_npi. When facility is non-null, it
        // becomes facility_npi only for "69" or "81", and any other facility value leaves it on no
        // field. In every case with a real NPI, it still joins npiList.
        if (providerNpi != "-1") {

            val providerNpis = JSONArray()
            if (facility != null) {
                if (facility == "69" || facility == "81") {
                    outpatientVisitObject.put("facility_npi", providerNpi)
                }
            } else {
                outpatientVisitObject.put("provider_npi", providerNpi)

            }


            npiList.add(providerNpi)
        }

        // This value is applied at the end, so when non-null it replaces any facility_npi set from
        // the provider above.
        val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)

        // The visit is stored now and mutated later. Keys added further down, such as "services"
        // and "provider_npis", show up through this same stored reference.
        localLookupJson.put(newId, outpatientVisitObject)


        if (!originalMap.containsKey(originalId)) {
            originalMap.put(originalId, resourceJson)
        }

        // On this early return the visit never receives "services", "provider_npis" or the
        // facility NPI from addFacilityToNpiListAndGetNpi.
        if (!resourceJson.has("item"))
            return false

        var foundService = false
        var serviceIds: JSONArray? = null

        val items = resourceJson.getJSONArray("item")
        val numItems = items.length()
        for (k1 in 0 until numItems) {
            val item = items.getJSONObject(k1)
            if (item.has("service")) {
                val service = item.getJSONObject("service")

                // The sequence is read before the coding check. An item with "service" but no
                // "sequence" makes getString throw a JSONException.
                val sequence = item.getString("sequence")
                if (service.has(CommonConstants.coding)) {
                    // Unlike the equipment parser, no code-system filter applies. Any service
                    // coding array yields one service, and the full array is copied.
                    var coding = service.getJSONArray(CommonConstants.coding)
                    val serviceObj = JSONObject()
                    // For claim "x" and sequence 1 this gives "x_outpatient_visit_service_seq_1".
                    // Two items with the same sequence share an id, and the later one wins in
                    // codes.
                    val id = originalId + "_outpatient_visit_service_seq_" + sequence
                    serviceObj.put(OutputModelConstants.type, "service")
                    serviceObj.put(OutputModelConstants.id, id)
                    serviceObj.put("original_id", originalId)

                    serviceObj.put("sequence", sequence)
                    serviceObj.put(CommonConstants.coding, coding)

                    if (principalDiagnosisId != null)
                        serviceObj.put("principal_diagnosis", principalDiagnosisId)

                    // The primary NPI is fetched again for every service and added to the set. A
                    // value already found above does not duplicate.
                    val primaryNpi = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
                    if (primaryNpi != null) {
                        npiList.add(primaryNpi)
                        serviceObj.put("primary_npi", primaryNpi)
                    }

                    val proivderAndFacility = utils.addAndReturnProvider(resourceJson, npis)
                    codes.put(id, serviceObj)

                    if (!originalMap.containsKey(originalId)) {
                        originalMap.put(originalId, resourceJson)
                    }

                    if (serviceIds == null)
                        serviceIds = JSONArray()
                    serviceIds!!.put(id)
                    foundService = true
                }
            }
        }

        // foundService is true exactly when serviceIds was created, so "services" is never written
        // as null.
        if (foundService)
            outpatientVisitObject.put("services", serviceIds)


        // The set keeps insertion order. The primary NPI comes first, then the provider, then any
        // per-service primary NPIs not already present.
        val jsnoObj = JSONArray()
        npiList.forEach { n -> jsnoObj.put(n) }
        outpatientVisitObject.put("provider_npis", jsnoObj)

        if (facilityNpi != null)
            outpatientVisitObject.put("facility_npi", facilityNpi)

        return true
    }

    /**
     * Creates at most one visit per carrier claim, using the carrier claim's own id.
     * createOutpatientVisit can only return false when "item" is missing, which is checked first,
     * so the first matching place-of-service code always ends the scan.
     */
    private fun parseCarrierClaimForOutpatientVisit(resourceJson: JSONObject, originalMap: MutableMap<String, JSONObject>,
                                      lookup:JSONObject, npis: MutableList<String>, localLookupJson:JSONObject) {

        val codes = lookup.getJSONObject("codes")

        val originalId = resourceJson.getString(OutputModelConstants.id)
        if (originalId == "carrier-20905877493_outpatient_visit_service_seq_1") {
            Log.d("tag", "xxx")
        }

        // A fresh list is built on every carrier claim. Membership is an exact string match, so
        // code "1" would not match "01".
        val placeOfServiceCodesList = buildPlaceOfServiceCodesList()
        if (!resourceJson.has("item"))
            return


        // Claim.carrier must have a POS of type outpatient
        // https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd
        // this will help identify once type of outpatient visit from a claim.carrier resource
        //  if no place of service, skip

        // this is for outpatient visits collected from claim.carrier, as some carrier records don't appear
        // in claim.inpatient or claim.outpatient endpoints
        val items = resourceJson.getJSONArray("item")
        for (k in 0 until items.length()) {
            val jsonObject = items.getJSONObject(k)

            // [{"servicedPeriod":{"start":"2016-03-30","end":"2016-03-30"},
            // "locationCodeableConcept":{"coding":[{"code":"62","system":"https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd","display":"Line Place of Service Code"}]},
            // "sequence":1}]
            if (jsonObject.has("servicedPeriod")) {
                val servicedPeriod = jsonObject.getJSONObject("servicedPeriod")

                // A missing start or end falls back to CommonConstants.beginningOfTime.
                var start = CommonConstants.beginningOfTime
                var end = CommonConstants.beginningOfTime
                if (servicedPeriod.has(CommonConstants.start)) {
                    start = servicedPeriod.getString(CommonConstants.start)
                }
                if (servicedPeriod.has(CommonConstants.end)) {
                    end = servicedPeriod.getString(CommonConstants.end)
                }

                val period = DatePeriod()
                period.start = start
                period.end = end

                if (jsonObject.has("locationCodeableConcept")) {
                    if (jsonObject.has("sequence")) {
                        // An item is considered only if it has a sequence. Its value does not
                        // affect the visit id.
                        val sequence = jsonObject.getString("sequence")
                    val locationCodeableConcept = jsonObject.getJSONObject("locationCodeableConcept")
                    if (locationCodeableConcept.has(CommonConstants.coding)) {
                        val coding = locationCodeableConcept.getJSONArray(CommonConstants.coding)
                        for (i in 0 until coding.length()) {
                            val o = coding.getJSONObject(i)

                            if (o.has(CommonConstants.system)) {
                                val system = o.getString(CommonConstants.system)
                                if (system == "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd") {
                                    if (o.has(CommonConstants.code)) {
                                        val code = o.getString(CommonConstants.code)
                                        // The first coding in the first qualifying item decides
                                        // the result. Later items are never examined once a visit
                                        // is created.
                                        if (placeOfServiceCodesList.contains(code)) {
                                            if (createOutpatientVisit(originalId, resourceJson, npis, codes, localLookupJson, originalMap)) return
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

    /**
     * Returns the place-of-service codes that mark a carrier line as an outpatient visit, as
     * zero-padded two-digit strings.
     */
    private fun buildPlaceOfServiceCodesList(): List<String> {
        val placeOfServiceCodesList = ArrayList<String>()

        placeOfServiceCodesList.add("01")
        placeOfServiceCodesList.add("02")
        placeOfServiceCodesList.add("03")
        placeOfServiceCodesList.add("04")
        placeOfServiceCodesList.add("05")
        placeOfServiceCodesList.add("07")
        placeOfServiceCodesList.add("09")
        placeOfServiceCodesList.add("11")
        placeOfServiceCodesList.add("12")
        placeOfServiceCodesList.add("13")
        placeOfServiceCodesList.add("14")
        placeOfServiceCodesList.add("15")
        placeOfServiceCodesList.add("16")
        placeOfServiceCodesList.add("17")
        placeOfServiceCodesList.add("18")
        placeOfServiceCodesList.add("19")
        placeOfServiceCodesList.add("22")
        placeOfServiceCodesList.add("24")
        placeOfServiceCodesList.add("25")
        placeOfServiceCodesList.add("33")
        placeOfServiceCodesList.add("41")
        placeOfServiceCodesList.add("42")
        placeOfServiceCodesList.add("49")
        placeOfServiceCodesList.add("50")
        placeOfServiceCodesList.add("52")
        placeOfServiceCodesList.add("53")
        placeOfServiceCodesList.add("55")
        placeOfServiceCodesList.add("56")
        placeOfServiceCodesList.add("57")
        placeOfServiceCodesList.add("60")
        placeOfServiceCodesList.add("62")
        placeOfServiceCodesList.add("65")
        placeOfServiceCodesList.add("71")
        placeOfServiceCodesList.add("72")

        return placeOfServiceCodesList
    }
}
