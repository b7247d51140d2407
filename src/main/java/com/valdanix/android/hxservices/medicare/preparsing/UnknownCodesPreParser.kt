/*
 * Turns each coded section of one JSON resource into a standalone entry of type unknown under a
 * composite id, and writes that entry into both the codes object inside lookup and
 * localLookupJson. addUnknownCodes reads the diagnosis array first. It then checks three sections
 * of every item in turn: service, locationCodeableConcept and procedureCodeableConcept. Each entry
 * carries the provider and facility NPIs returned by utils, which are also appended to the
 * caller's npis list. The source resource is stored in originalMap under its id the first time any
 * entry is made for it, and all four collections passed in are changed in place.
 */
package com.valdanix.android.hxservices.medicare.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.parser.MedicarePreParser
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONObject

/**
 * The class stores nothing of its own per call; api is read for its verbose flag and is also used
 * to build utils.
 */
class UnknownCodesPreParser(val api: Api) {
    /**
     * Built once per instance from api and reused by every call to addUnknownCodes for the NPI
     * lookups.
     */
    private var utils = FhirR2Utils(api)

    /**
     * Nothing is written when resourceJson has neither diagnosis nor item, or when no section has
     * a sequence and a coding array. Entries are added in the order diagnoses first, then items in
     * array order, and an entry whose key already exists replaces the older one in both output
     * objects.
     */
    fun addUnknownCodes(
        resourceJson: JSONObject,
        originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject,
        id: String,
        npis: MutableList<String>,
        localLookupJson: JSONObject
    ) {
        // getJSONObject returns the nested object itself, so the puts on currCodesJson below land
        // inside lookup. It throws JSONException when codes is missing or is not an object, and it
        // does so before anything else is written.
        val currCodesJson = lookup.getJSONObject("codes")

        utils.getEobType(resourceJson)

        if (resourceJson.has("diagnosis")) {
            val diagArray = resourceJson.getJSONArray("diagnosis")
            val diagCount = diagArray.length()
            // An element without diagnosisCodeableConcept, sequence or coding is skipped without
            // notice. A non-object element or a non-numeric sequence throws, which stops the whole
            // call while keeping the entries already written.
            for (i in 0 until diagCount) {
                val diagObj = diagArray.getJSONObject(i)
                if (diagObj.has("diagnosisCodeableConcept")) {
                    val codeableConcept = diagObj.getJSONObject("diagnosisCodeableConcept")
                    if (diagObj.has("sequence")) {
                        var seq = 0
                        // getInt accepts a JSON number or a numeric string, so both 3 and "3" give
                        // seq 3 and the key suffix "3".
                        seq = diagObj.getInt("sequence")
                        if (codeableConcept.has(CommonConstants.coding)) {
                            val codingArray: JSONArray
                            codingArray = codeableConcept.getJSONArray(CommonConstants.coding)
                            val drugCodeObj = JSONObject()
                            // A diagnosis is keyed as id plus "_unknown_diagnosis_seq_" plus the
                            // sequence, and the item sections as id plus "_unknown_seq_" plus
                            // the sequence. For id "abc" and sequence 2 the keys are
                            // "abc_unknown_diagnosis_seq_2" and "abc_unknown_seq_2". A service,
                            // location and procedure sharing item sequence 2 all map to the
                            // second key, so the section written last replaces the earlier ones.
                            val compositeId = "${id}_unknown_diagnosis_seq_$seq"
                            drugCodeObj.put(OutputModelConstants.id,compositeId)
                            // The coding array is stored by reference, not copied, so a later
                            // change to it shows in both the resource and this entry.
                            drugCodeObj.put(CommonConstants.coding, codingArray)
                            drugCodeObj.put("original_id", id)
                            drugCodeObj.put("sequence", seq)
                            drugCodeObj.put(OutputModelConstants.type,OutputModelConstants.unknown)
                            drugCodeObj.putValue(OutputModelConstants.resourceType,resourceJson)
                            if (id == "pde-23669018290_unknown_seq_1") {
                                Log.d("tag", "test")
                            }
                            if (id == "pde-23669018290") {
                                Log.d("tag", "test")
                            }

                                //add the provider npi
                                val npi: String? = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
                                //add the facility npi
                                val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)

                            // A non-null NPI is appended here once per entry. A resource with two
                            // diagnoses and one service item therefore adds the same provider NPI
                            // to npis three times.
                            if (npi != null) {
                                npis.add(npi)
                                drugCodeObj.put("provider_npi", npi)
                            }
                            if (facilityNpi != null) {
                                npis.add(facilityNpi)
                                drugCodeObj.put("facility_npi", facilityNpi)
                            }
                            // Both objects receive the same entry object under the same key, so
                            // the entry can be changed later through either of them.
                            currCodesJson.put(compositeId, drugCodeObj)
                            localLookupJson.put(compositeId,drugCodeObj)

                                // Only the first resource seen for an id is kept. A later resource
                                // with the same id adds its entries to the codes objects but does
                                // not replace the stored resource.
                                if (!originalMap.containsKey(id)) {
                                    if (api.isVerbose) {
                                        Log.d("verbose", MedicarePreParser.TAG + " id not contained in originalMap,  adding this object " + id)
                                        Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object " + id)
                                    }
                                    originalMap.put(id, resourceJson)
                                }
                        }
                    }
                }
            }
        }

        if (resourceJson.has("item")) {
            // A missing item array is skipped, and an empty one writes nothing. An element that is
            // not a JSON object throws.
            val lineItemArray = resourceJson.getJSONArray("item")

            val itemCount = lineItemArray.length()
            // The three section checks below are independent of each other. One item can therefore
            // produce up to three writes, all under the same composite key.
            for (i in 0 until itemCount) {
                val lineItemObject = lineItemArray.getJSONObject(i)
                if (lineItemObject.has("service") && lineItemObject.has("sequence")) {
                    val serviceObject = lineItemObject.getJSONObject("service")
                    if(serviceObject.has(CommonConstants.coding)){
                        // Unlike the other two sections, this one reads sequence with getString.
                        // For an integer sequence the key text is the same either way; for
                        // example, 2 gives "_unknown_seq_2" in all three sections.
                        val sequence = lineItemObject.getString("sequence")
                        val codingArray = serviceObject.getJSONArray(CommonConstants.coding)
                        val codingObject = JSONObject()
                        codingObject.put(CommonConstants.coding, codingArray)


                        val compositeId = "${id}_unknown_seq_$sequence"
                        codingObject.put(CommonConstants.coding, codingArray)
                        codingObject.put(OutputModelConstants.id,compositeId)
                        codingObject.put("original_id", id)
                        if (compositeId == "pde-23669018290_unknown_seq_1") {
                            Log.d("tag", "dfd")
                        }
                        codingObject.put(OutputModelConstants.type,OutputModelConstants.unknown)
                        codingObject.putValue(OutputModelConstants.resourceType, resourceJson)

                        codingArray.getJSONObject(0).getString("code")

                        //add the provider npi
                        val npi: String? = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
                        //add the facility npi
                        val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)


                        // This entry carries original_id but no sequence field, unlike the
                        // location and procedure entries.
                        if (npi != null) {
                            npis.add(npi)
                            codingObject.put("provider_npi", npi)
                        }
                        if (facilityNpi != null) {
                            npis.add(facilityNpi)
                            codingObject.put("facility_npi", facilityNpi)
                        }

                        //record in the code list and the local codes list
                        currCodesJson.put(compositeId,codingObject)
                        localLookupJson.put(compositeId, codingObject)

                        // When the id is already present, the else branch only logs, and
                        // originalMap keeps the resource stored first.
                        if (!originalMap.containsKey(id)) {
                            if (api.isVerbose) {
                                Log.d("verbose", MedicarePreParser.TAG + " id not contained in originalMap,  adding this object " + id)
                                Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object " + id)
                            }
                            originalMap.put(id, resourceJson)
                        } else {
                            if (api.isVerbose) {
                                Log.d("verbose", MedicarePreParser.TAG + " id already contained in originalMap id=" + id)
                                Log.d(MedicarePreParser.TAG, "id already contained in originalMap id=$id")
                            }
                        }

                    }
                }

                // This check runs even when the service section already wrote an entry for this
                // item. For the same sequence, its entry replaces the service entry in both output
                // objects.
                if (lineItemObject.has("locationCodeableConcept")) {
                    val productOrServiceObject = lineItemObject.getJSONObject("locationCodeableConcept")

                    if(lineItemObject.has("sequence")){
                        // getInt throws for a non-numeric sequence, which ends the call after the
                        // service entry for this item has already been written.
                        val seq = lineItemObject.getInt("sequence")
                        //skip location codes that don't have a coding array
                        if (productOrServiceObject.has(CommonConstants.coding)) {
                            val codingArray = productOrServiceObject.getJSONArray(CommonConstants.coding)
                            val drugCodeObj = JSONObject()
                            // This key has the same form as the service key, not the diagnosis
                            // form, so a diagnosis with sequence 1 and an item with sequence 1 do
                            // not collide.
                            val compositeId = "${id}_unknown_seq_$seq"
                            drugCodeObj.put(OutputModelConstants.id, compositeId)
                            drugCodeObj.put(CommonConstants.coding, codingArray)
                            drugCodeObj.put("original_id", id)
                            drugCodeObj.put("sequence", seq)
                            drugCodeObj.put(OutputModelConstants.type,OutputModelConstants.unknown)
                            drugCodeObj.putValue(OutputModelConstants.resourceType, resourceJson)


                            //add the provider npi
                            val npi: String? = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
                            //add the facility npi
                            val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)

                            if (npi != null) {
                                npis.add(npi)
                                drugCodeObj.put("provider_npi", npi)
                            }
                            if (facilityNpi != null) {
                                npis.add(facilityNpi)
                                drugCodeObj.put("facility_npi", facilityNpi)
                            }
                            currCodesJson.put(compositeId, drugCodeObj)
                            localLookupJson.put(compositeId, drugCodeObj)

                            if (!originalMap.containsKey(id)) {
                                if (api.isVerbose) {
                                    Log.d("verbose", MedicarePreParser.TAG + " id not contained in originalMap,  adding this object " + id)
                                    Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object " + id)
                                }
                                originalMap.put(id, resourceJson)
                            }
                        }
                    }
                }

                // The coding for this section is read from procedureCodeableConcept.
                if (lineItemObject.has("procedureCodeableConcept") && lineItemObject.has("sequence")) {
                    // The sequence is read before the coding check, so an item with this concept
                    // but a non-numeric sequence throws even if it has no coding.
                    val sequence = lineItemObject.getInt("sequence")
                    val serviceObj = lineItemObject.getJSONObject("procedureCodeableConcept")
                    if (serviceObj.has(CommonConstants.coding)) {
                        val codingArray = serviceObj.getJSONArray(CommonConstants.coding)
                        val codingObject = JSONObject()
                        // Being last of the three sections, this entry is the one left under the
                        // key whenever the item also has service or location codings.
                        val compositeId = "${id}_unknown_seq_$sequence"
                        codingObject.put(OutputModelConstants.id, compositeId)
                        codingObject.put(CommonConstants.coding, codingArray)
                        // This entry records sequence but, unlike the other sections, no
                        // original_id.
                        codingObject.put("sequence", sequence)
                        codingObject.put(OutputModelConstants.type,OutputModelConstants.unknown)
                        codingObject.putValue(OutputModelConstants.resourceType, resourceJson)


                        //add the provider npi
                        val npi: String? = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
                        //add the facility npi
                        val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)

                        // As in the other sections, each non-null NPI is appended again for this
                        // entry, so npis can hold repeats.
                        if (npi != null) {
                            npis.add(npi)
                            codingObject.put("provider_npi", npi)
                        }
                        if (facilityNpi != null) {
                            npis.add(facilityNpi)
                            codingObject.put("facility_npi", facilityNpi)
                        }

                        currCodesJson.put(compositeId, codingObject)
                        //add to local codes also
                        localLookupJson.put(compositeId, codingObject)

                        // A resource with only procedure codings is first stored in originalMap
                        // here.
                        if (!originalMap.containsKey(id)) {
                            if (api.isVerbose) {
                                Log.d("verbose", MedicarePreParser.TAG + " id not contained in originalMap,  adding this object " + id)
                                Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object " + id)
                            }
                            originalMap.put(id, resourceJson)
                        }
                    }
                }
            }
        }
    }
}
