/*
 * Turns a CARRIER claim resource into lookup entries for a diagnostic test. It builds one
 * principal-diagnosis entry, plus one diagnostic-test entry for each procedure that
 * utils.addPrecedures returns. All entries go into the "codes" object of lookup, keyed by ids
 * derived from the claim id, and each test entry is also put into localLookupJson. Provider and
 * facility NPIs are obtained through utils, which is handed the shared npis list. The raw resource
 * is recorded once in originalMap under its id, but only when a principal diagnosis or at least
 * one procedure is found.
 */
package com.valdanix.android.hxservices.hp.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.parser.MedicarePreParser
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps one FhirR2Utils built from the same api and keeps no results of its own, so all output
 * goes into the maps and list passed to addDiagnosticTests.
 */
class DiagnosticTestPreParser(val api: Api) {
    private var utils: FhirR2Utils = FhirR2Utils(api)

    /**
     * Mutates lookup, originalMap, npis and localLookupJson in place and returns nothing; id
     * serves both as the originalMap key and as the prefix of every generated entry id.
     */
    fun addDiagnosticTests(resourceJson: JSONObject,
                           originalMap: MutableMap<String, JSONObject>,
                           lookup: JSONObject,
                           id: String,
                           npis: MutableList<String>,
                           localLookupJson: JSONObject) {
        // lookup must already hold a "codes" object, otherwise getJSONObject throws before any
        // check runs.
        val lookupMap = lookup.getJSONObject("codes")

        val providerSpecialtyPresent = utils.hasProviderSpecialty( "69", resourceJson )
        val placeOfServicePresent = utils.hasPlaceOfService( "81", resourceJson )

        val codingList = utils.getHcpcs( resourceJson, "https://bluebutton.cms.gov/resources/codesystem/hcpcs" )
        // All three gates must pass: HCPCS codings found, the first element of the
        // place-of-service pair true, and the specialty present; otherwise nothing is written.
        if (codingList != null && placeOfServicePresent.first && providerSpecialtyPresent) {
            val eobType = utils.getEobType(resourceJson)
            // Claims whose type is not CARRIER leave here without writing anything, even after
            // passing the gates above.
            if (eobType != "CARRIER") return
            val principalDiag = utils.getPrincipalDiagnosisSeqAndCoding(resourceJson)
            if (principalDiag != null) {
                val principalDiagJsonObect = JSONObject()
                val seq = principalDiag.first
                // After the earlier return eobType equals CARRIER, so claimType is set on this
                // entry and on every test entry below.
                if (eobType != null) {
                    principalDiagJsonObect.put(CommonConstants.claimType, eobType)
                }
                principalDiagJsonObect.put("original_id", id)
                principalDiagJsonObect.put(OutputModelConstants.type, OutputModelConstants.diagnosis)
                // For id "abc" this yields "abc_diag_test_principal_diagnosis", a fixed key per
                // claim, so a second call for the same claim replaces the entry in codes.
                val diagnosisCodingId = "${id}_diag_test_principal_diagnosis"
                principalDiagJsonObect.put(OutputModelConstants.id, diagnosisCodingId)
                principalDiagJsonObect.put("principal_diagnosis", diagnosisCodingId)
                principalDiagJsonObect.put(CommonConstants.coding, principalDiag.second)
                principalDiagJsonObect.put("sequence", seq)
                principalDiagJsonObect.put(OutputModelConstants.type, OutputModelConstants.diagnosis)
                lookupMap.put(diagnosisCodingId, principalDiagJsonObect)
                // The raw resource is stored only once per id; an existing entry is kept, not
                // replaced.
                if (!originalMap.containsKey(id)) {
                    if (api.isVerbose()) {
                        Log.d( "verbose",
                            "${MedicarePreParser.TAG} id not contained in originalMap, " +
                                " adding this object $id" )
                        Log.d(MedicarePreParser.TAG, " id not contained in originalMap, "
                            + " adding this object $id")
                    }
                    originalMap[id] = resourceJson
                }
            }
            // Procedures are read after the diagnosis block, so a claim with a principal diagnosis
            // but no procedures still leaves its diagnosis entry and originalMap record behind.
            val procedures = utils.addPrecedures(resourceJson, lookupMap)
            if (procedures == null || procedures.length() == 0) return
            val proceduresLength = procedures.length()
            for (index in 0 until proceduresLength) {
                val procedure = procedures.getJSONObject(index)
                // getInt throws when a procedure lacks a sequence that parses as a number,
                // stopping the loop with earlier entries already stored; sequence 2 of claim "abc"
                // becomes "abc_diag_test_item_seq_2".
                val seq = procedure.getInt("sequence")
                val objectForUpdate = JSONObject()
                if (eobType != null) {
                    objectForUpdate.put(CommonConstants.claimType, eobType)
                }
                val diagnosticTestId = "${id}_diag_test_item_seq_${seq}"
                objectForUpdate.put(OutputModelConstants.id, diagnosticTestId)
                objectForUpdate.put("original_id", id)
                objectForUpdate.put("sequence", seq)
                // Every test entry is marked principal, whatever its sequence.
                objectForUpdate.put("isPrincipal", true)
                objectForUpdate.put(OutputModelConstants.type, OutputModelConstants.diagnosticTest)
                objectForUpdate.put(CommonConstants.coding, procedure.getJSONArray(CommonConstants.coding))
                if (diagnosticTestId == "carrier-22934228947_diag_test_item_seq_1") {
                    Log.d("TAG", "test")
                }
                if (diagnosticTestId == "carrier-22934228947_diag_test_item_seq_2") {
                    Log.d("TAG", "test")
                }
                // Called once per procedure with the same resource and the shared npis list.
                val providerNpiFromCoding = utils.addAndReturnProvider( resourceJson, npis )
                val provider = providerNpiFromCoding.first
                val specialityCode = providerNpiFromCoding.second
                // A provider of "-1" means none was found; a specialty other than 69, 81 or null
                // matches no branch, so no NPI is written for it.
                if (provider != "-1") {
                    var facilityNpiList = JSONArray()
                    // Specialty codes 69 and 81 are stored as facility NPIs
                    when (specialityCode) {
                        "69", "81" -> {
                            objectForUpdate.put( "facility_npi", provider )
                        }
                        null -> {
                            objectForUpdate.put( "provider_npi", provider )
                        }
                    }
                }
                // Because JSONObject.put replaces an existing key, a facility NPI found here
                // overwrites any facility_npi set from the provider specialty above.
                val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)
                if (facilityNpi != null) {
                    var facilityNpiJsonArray = JSONArray()
                    objectForUpdate.put( "facility_npi", facilityNpi )
                }
                // The same object instance goes into both lookupMap and localLookupJson, so a
                // later change through either is seen in both.
                lookupMap.put( diagnosticTestId, objectForUpdate)
                localLookupJson.put( diagnosticTestId, objectForUpdate )
                // This check runs per procedure: the first pass stores the resource if the
                // diagnosis block did not, and later passes only log that the id is present.
                if (!originalMap.containsKey(id)) {
                    if (api.isVerbose()) {
                        Log.d( "verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object ${id}" )
                        Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object ${id}")
                    }
                    originalMap.put( id, resourceJson )
                } else {
                    if (api.isVerbose()) {
                        Log.d( "verbose", MedicarePreParser.TAG + " id already contained in originalMap id=${id}" )
                        Log.d(MedicarePreParser.TAG, "id already contained in originalMap id=${id}")
                    }
                }
            }
        }
    }
}
