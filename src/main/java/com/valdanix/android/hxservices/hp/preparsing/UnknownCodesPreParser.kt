/*
 * Turns the coded entries of one claim-like JSON resource into placeholder code records of type
 * unknown, keyed by synthetic ids built from the resource id and each entry's sequence. A single
 * call walks the resource's diagnosis array and then its item array, where each item may yield
 * records from its service, location and procedure concepts. Each record is written into the
 * shared codes object inside lookup and into localLookupJson, with any provider and facility NPI
 * appended to npis. The first record made from a resource also registers the whole resource in
 * originalMap under its id.
 */
package com.valdanix.android.hxservices.hp.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.parser.MedicarePreParser
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONException
import org.json.JSONObject

/**
 * The api passed in is used both to build the helper below and to check verbose mode before the
 * extra logging.
 */
class UnknownCodesPreParser(val api: Api) {
    /**
     * Built in init from the same api, so it is set before addUnknownCodes can run.
     */
    private lateinit var utils:FhirR2Utils

    init {
        utils = FhirR2Utils(api)
    }

    /**
     * Mutates its arguments rather than returning anything. Any JSON value of the wrong type, such
     * as a sequence that is not numeric or a coding that is not an array, throws JSONException
     * partway through, leaving whatever records were already written in place.
     */
    @Throws(JSONException::class)
    fun addUnknownCodes(resourceJson: JSONObject,
                        originalMap: MutableMap<String, JSONObject>,
                        lookup: JSONObject, id: String,
                        npis: MutableList<String>,
                        localLookupJson: JSONObject) {
        // Must exist in lookup, or the call throws before anything is written; all records land in
        // this one shared object, so calls for different resources add to it.
        val codes = lookup.getJSONObject("codes")
        utils.getEobType(resourceJson)
        // A resource with no diagnosis array skips straight to the item pass.
        if(resourceJson.has("diagnosis")){
            val diagnosisArr = resourceJson.getJSONArray("diagnosis")
            var i2 = 0
            val diagnoses_size = diagnosisArr.length()

            while (i2 < diagnoses_size) {
                val diagnosis = diagnosisArr.getJSONObject(i2)
                // A diagnosis is only recorded when it has a concept, a sequence and a coding
                // array; any missing piece silently skips it.
                if (diagnosis.has("diagnosisCodeableConcept")) {
                    val diagnosisCodeableConcept = diagnosis.getJSONObject("diagnosisCodeableConcept")
                    if(diagnosis.has("sequence")){
                        val sequence = diagnosis.getInt("sequence")
                        if (diagnosisCodeableConcept.has(CommonConstants.coding)) {
                            val coding2 = diagnosisCodeableConcept.getJSONArray(CommonConstants.coding)

                            val codeInfo2 = JSONObject()
                            //Diagnosis sequence
                            val unknownId = "${id}_unknown_diagnosis_seq_$sequence"
                            // For id "abc" and sequence 2 the key is "abc_diagnosis_seq_2" with
                            // "unknown_" after the id, that is "abc_unknown_diagnosis_seq_2",
                            // which cannot collide with item keys because of the extra diagnosis
                            // word.
                            codeInfo2.put(OutputModelConstants.id, unknownId)
                            codeInfo2.put(CommonConstants.coding, coding2)
                            codeInfo2.put("original_id", id)
                            codeInfo2.put("sequence", sequence)
                            codeInfo2.put(OutputModelConstants.type, OutputModelConstants.unknown)
                            codeInfo2.putValue(OutputModelConstants.resourceType, resourceJson)
                            if(id == "pde-23669018290_unknown_seq_1"){
                                Log.d("tag", "test")
                            }
                            if(id == "pde-23669018290"){
                                Log.d("tag", "test")
                            }
                            // Either helper may return null, and only non-null values are appended
                            // to npis and copied into the record, so a record can lack one or both
                            // NPI keys.
                            val providerNpi = utils.addAndReturnPrimaryProviderNpi( resourceJson, npis)
                            val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)
                            if(providerNpi != null){
                                npis.add(providerNpi)
                                codeInfo2.put("provider_npi", providerNpi)
                            }
                            if(facilityNpi != null){
                                npis.add(facilityNpi)
                                codeInfo2.put("facility_npi", facilityNpi)
                            }


                            codes.put(unknownId, codeInfo2)  //If this loop runs multiple times, then the subsequent unknown ids will just overwrite the previous ones.
                            // The same record object goes into both codes and localLookupJson, so
                            // a later change to it through one is visible through the other.
                            localLookupJson.put(unknownId, codeInfo2)

                            // The resource is stored only once per id, however many records it
                            // yields, so an earlier entry under the same id is kept rather than
                            // replaced.
                            if(!originalMap.containsKey(id)){
                                if (api.isVerbose()) {
                                    Log.d("verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $id")
                                    Log.d(MedicarePreParser.TAG," id not contained in originalMap,  adding this object $id")
                                }
                                originalMap.put(id, resourceJson)
                            }
                        }

                    }
                }
                i2++
            }
        }

        // Items are checked for three independent concepts, in the order service, location,
        // procedure; one item can produce up to three records.
        if(resourceJson.has("item")){
            val itemArr = resourceJson.getJSONArray("item")
            var i2 = 0
            val items_size = itemArr.length()

            while (i2 < items_size) {
                val item = itemArr.getJSONObject(i2)
                // Unlike the other two branches, this one needs the sequence checked up front
                // together with service.
                if (item.has("service") && item.has("sequence")) {
                    val service = item.getJSONObject("service")
                    if(service.has(CommonConstants.coding)){
                        // Read as a string here but as an int in the location and procedure
                        // branches; on Android a numeric sequence of 3 is coerced to "3", so all
                        // three branches build the same key text.
                        val sequence = item.getString("sequence")
                        val coding2 = service.getJSONArray(CommonConstants.coding)

                        val codeInfo2 = JSONObject()
                        codeInfo2.put(CommonConstants.coding, coding2)
                        // For id "abc" and sequence 3 this gives "abc_unknown_seq_3", the same
                        // pattern used by the location and procedure branches below.
                        val unknownId = "${id}_unknown_seq_$sequence"
                        codeInfo2.put(CommonConstants.coding, coding2)
                        codeInfo2.put(OutputModelConstants.id, unknownId)
                        codeInfo2.put("original_id", id)
                        if(unknownId == "pde-23669018290_unknown_seq_1"){
                            Log.d("tag", "dfd")
                        }
                        codeInfo2.put(OutputModelConstants.type, OutputModelConstants.unknown)
                        codeInfo2.putValue(OutputModelConstants.resourceType, resourceJson)
                        coding2.getJSONObject(0).getString("code")

                        val providerNpi = utils.addAndReturnPrimaryProviderNpi( resourceJson, npis)
                        val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)
                        if(providerNpi != null){
                            npis.add(providerNpi)
                            codeInfo2.put("provider_npi", providerNpi)
                        }
                        if(facilityNpi != null){
                            npis.add(facilityNpi)
                            codeInfo2.put("facility_npi", facilityNpi)
                        }
                        // JSONObject.put replaces any value already under this key, so an item
                        // with a repeated sequence overwrites the earlier record.
                        codes.put(unknownId, codeInfo2)

                        localLookupJson.put(unknownId, codeInfo2)
                        // Only this branch logs when the resource is already registered; the
                        // others stay silent in that case.
                        if(!originalMap.containsKey(id)){
                            if (api.isVerbose()) {
                                Log.d("verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $id")
                                Log.d(MedicarePreParser.TAG," id not contained in originalMap,  adding this object $id")
                            }
                            originalMap.put(id, resourceJson)
                        }else{
                            if (api.isVerbose()) {
                                Log.d("verbose", "${MedicarePreParser.TAG} id already contained in originalMap id=$id")
                                Log.d(MedicarePreParser.TAG,"id already contained in originalMap id=$id")
                            }
                        }
                    }
                }
                // Runs whether or not the service branch produced a record for this item.
                if(item.has("locationCodeableConcept")){
                    val locationCodeableConcept = item.getJSONObject("locationCodeableConcept")
                    if(item.has("sequence")) {
                        val sequence = item.getInt("sequence")
                        if (locationCodeableConcept.has(CommonConstants.coding)) {
                            val coding2 = locationCodeableConcept.getJSONArray(CommonConstants.coding)
                            val codeInfo2 = JSONObject()
                            // Shares the key pattern with the service branch, so for an item with
                            // both a service coding and a location coding the location record
                            // replaces the service one under "abc_unknown_seq_3".
                            val unknownId = "${id}_unknown_seq_$sequence"
                            codeInfo2.put(OutputModelConstants.id, unknownId)
                            codeInfo2.put(CommonConstants.coding, coding2)
                            codeInfo2.put("original_id", id)
                            codeInfo2.put("sequence", sequence)
                            codeInfo2.put(OutputModelConstants.type, OutputModelConstants.unknown)
                            codeInfo2.putValue(OutputModelConstants.resourceType, resourceJson)
                            val providerNpi = utils.addAndReturnPrimaryProviderNpi( resourceJson, npis)
                            val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)
                            if(providerNpi != null){
                                npis.add(providerNpi)
                                codeInfo2.put("provider_npi", providerNpi)
                            }
                            if(facilityNpi != null){
                                npis.add(facilityNpi)
                                codeInfo2.put("facility_npi", facilityNpi)
                            }

                            codes.put(unknownId, codeInfo2)  //If this loop runs multiple times, then the subsequent unknown ids will just overwrite the previous ones.
                            localLookupJson.put(unknownId, codeInfo2)
                            if(!originalMap.containsKey(id)){
                                if (api.isVerbose()) {
                                    Log.d("verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $id")
                                    Log.d(MedicarePreParser.TAG," id not contained in originalMap,  adding this object $id")
                                }
                                originalMap.put(id, resourceJson)
                            }
                        }
                    }
                }
                // Checked last, so when it fires its record is the one that remains under the
                // item's key in both codes and localLookupJson.
                if(item.has("procedureCodeableConcept")){
                    if(item.has("sequence")){
                        val sequence = item.getInt("sequence")
                        val procedureCodeableConcept = item.getJSONObject("procedureCodeableConcept")
                        if(procedureCodeableConcept.has(CommonConstants.coding)){
                            val coding2 = procedureCodeableConcept.getJSONArray(CommonConstants.coding)
                            val codeInfo2 = JSONObject()
                            // Same key as the service and location records of this item, so it
                            // overwrites either of them if present.
                            val unknownId = "${id}_unknown_seq_$sequence"
                            codeInfo2.put(OutputModelConstants.id, unknownId)
                            codeInfo2.put(CommonConstants.coding, coding2)
                            codeInfo2.put("sequence", sequence)
                            codeInfo2.put(OutputModelConstants.type, OutputModelConstants.unknown)
                            codeInfo2.putValue(OutputModelConstants.resourceType, resourceJson)
                            val providerNpi = utils.addAndReturnPrimaryProviderNpi( resourceJson, npis)
                            val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)
                            if(providerNpi != null){
                                npis.add(providerNpi)
                                codeInfo2.put("provider_npi", providerNpi)
                            }
                            if(facilityNpi != null){
                                npis.add(facilityNpi)
                                codeInfo2.put("facility_npi", facilityNpi)
                            }
                            codes.put(unknownId, codeInfo2)  //If this loop runs multiple times, then the subsequent unknown ids will just overwrite the previous ones.

                            localLookupJson.put(unknownId, codeInfo2)
                            // Registration here only matters if neither the diagnosis pass nor an
                            // earlier item branch already stored this resource.
                            if(!originalMap.containsKey(id)){
                                if (api.isVerbose()) {
                                    Log.d("verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $id")
                                    Log.d(MedicarePreParser.TAG," id not contained in originalMap,  adding this object $id")
                                }
                                originalMap.put(id, resourceJson)
                            }
                        }
                    }
                }
                // Advanced after all three concept checks, whether or not any of them produced a
                // record for this item.
                i2++
            }
        }



    }
}
