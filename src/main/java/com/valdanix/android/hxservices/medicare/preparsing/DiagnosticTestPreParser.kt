/*
 * Builds diagnostic-test entries for one Medicare claim resource and writes them into the lookup's
 * "codes" object, the local lookup and the map of original resources. Work only happens when the
 * resource has HCPCS coding, place-of-service "81", provider specialty "69" and claim type
 * "CARRIER". It first adds one principal-diagnosis entry, then one entry per item returned by the
 * procedures helper, passing the shared npis list to the NPI helpers.
 */
package com.valdanix.android.hxservices.medicare.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.parser.MedicarePreParser
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONObject

class DiagnosticTestPreParser(val api: Api) {
    private var utils: FhirR2Utils = FhirR2Utils(api)

    fun addDiagnosticTests(
        resourceJson: JSONObject,
        originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject,
        id: String,
        npis: MutableList<String>,
        localLookupJson: JSONObject
    ) {
        // Throws if the lookup has no "codes" object, so the caller must create it first.
        var codes = lookup.getJSONObject("codes")
        val hasProviderSpecialty = utils.hasProviderSpecialty("69", resourceJson)
        var hasPlaceOfService = utils.hasPlaceOfService("81", resourceJson)


        var hcpcsCoding = utils.getHcpcs(resourceJson, "https://bluebutton.cms.gov/resources/codesystem/hcpcs")

        if(hcpcsCoding != null && hasPlaceOfService.first && hasProviderSpecialty){


            var eobType = utils.getEobType(resourceJson)

            // A null claim type also returns here, so nothing is written unless the claim is
            // CARRIER.
            if(eobType != "CARRIER"){
                return
            }

            // The pair holds the diagnosis sequence first and its coding second. With no principal
            // diagnosis, the item entries below are still built.
            var principalDiagnosis = utils.getPrincipalDiagnosisSeqAndCoding(resourceJson)

            if(principalDiagnosis != null) {

                var codeObjectDiagPrincipalDiagnosis = JSONObject()
                val sequenceDiagPrincipalDiagnosis = principalDiagnosis.first
                val systemDiagPrincipalDiagnosis = principalDiagnosis.second

                if (eobType != null) {
                    codeObjectDiagPrincipalDiagnosis.put(
                        CommonConstants.claimType,
                        eobType
                    )
                }

                codeObjectDiagPrincipalDiagnosis.put(
                    "original_id",
                    id
                )

                codeObjectDiagPrincipalDiagnosis.put(
                    OutputModelConstants.type,
                    OutputModelConstants.diagnosis
                )

                // For id "carrier-1" the key is "carrier-1_diag_test_principal_diagnosis". It is
                // also the entry's id and its "principal_diagnosis" value, and a second call for
                // the same id replaces the entry.
                val key = "${id}_diag_test_principal_diagnosis"
                codeObjectDiagPrincipalDiagnosis.put(
                    OutputModelConstants.id,
                    key
                )
                codeObjectDiagPrincipalDiagnosis.put(
                    "principal_diagnosis",
                    key
                )
                codeObjectDiagPrincipalDiagnosis.put(
                    CommonConstants.coding,
                    systemDiagPrincipalDiagnosis
                )
                codeObjectDiagPrincipalDiagnosis.put(
                    "sequence",
                    sequenceDiagPrincipalDiagnosis
                )
                codeObjectDiagPrincipalDiagnosis.put(
                    OutputModelConstants.type,
                    OutputModelConstants.diagnosis
                )


                // The principal diagnosis goes into codes only, not into localLookupJson.
                codes.put(
                    key,
                    codeObjectDiagPrincipalDiagnosis
                )

                // The first resource stored for an id is kept; later calls leave it as is.
                if(!originalMap.containsKey(id)){
                    if(api.isVerbose) {
                    Log.d("verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $id")
                    Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object $id")
                    }

                    originalMap.put(id, resourceJson)
                }
            }

            // The helper also receives codes. Its result is read as an array of objects with an
            // int "sequence" and a "coding" array, and getInt or getJSONArray throw if either is
            // absent.
            var diagnosticTestsCoding = utils.addPrecedures(
                resourceJson,
                codes
            )






            // A null or empty result skips the loop, leaving only the principal diagnosis entry.
            if(diagnosticTestsCoding != null && diagnosticTestsCoding.length() != 0){
                val diagTests = diagnosticTestsCoding
                val rangeDiagTests = 0 until diagTests.length()
                for (i in rangeDiagTests) {

                    val diagTest = diagTests.getJSONObject(i)
                    val sequence = diagTest.getInt("sequence")

                    var codeObject = JSONObject()



                    if (eobType != null) {
                        codeObject.put(
                            CommonConstants.claimType,
                            eobType
                        )
                    }


                    // Sequence 2 on id "carrier-1" gives "carrier-1_diag_test_item_seq_2". Two
                    // items with the same sequence share a key, so the later one overwrites the
                    // earlier in both maps.
                    val key = "${id}_diag_test_item_seq_$sequence"
                    codeObject.put(
                        OutputModelConstants.id,
                        key
                    )

                    codeObject.put(
                        "original_id",
                        id
                    )

                    codeObject.put(
                        "sequence",
                        sequence
                    )

                    // Every item entry is marked principal, whatever its sequence.
                    codeObject.put("isPrincipal", true)

                    codeObject.put(
                        OutputModelConstants.type,
                        OutputModelConstants.diagnosticTest
                    )

                    codeObject.put(
                        CommonConstants.coding,
                        diagTest.getJSONArray(CommonConstants.coding)
                    )


                    if(key == "carrier-22934228947_diag_test_item_seq_1"){
                        Log.d("TAG", "test")
                    }

                    if(key == "carrier-22934228947_diag_test_item_seq_2"){
                        Log.d("TAG", "test")
                    }




                    // Returns the NPI first and a specialty code second; an NPI of "-1" adds no
                    // provider field.
                    var providerNpi = utils.addAndReturnProvider(resourceJson, npis)
                    val npi = providerNpi.first
                    val specialityCode = providerNpi.second

                    if (npi != "-1") {

                        val arrayNpis = JSONArray()
                        // A known specialty counts as a facility only for codes "69" or "81", and
                        // any other code adds nothing. A null specialty makes the NPI the
                        // provider_npi.
                        if (specialityCode != null) {
                            // the provider npi is an organization
                            if (specialityCode == "69" || specialityCode == "81") {
                                codeObject.put("facility_npi", npi)
                            }
                        } else {
                            // declare the npi the doctor performing the lab test
                            codeObject.put("provider_npi", npi)
                        }
                    }

                    // A non-null NPI from this helper replaces any facility_npi set from the
                    // provider above.
                    val facilityNpi = utils.addFacilityToNpiListAndGetNpi(resourceJson, npis)

                    if (facilityNpi != null) {
                        val arrayNpis = JSONArray()
                        codeObject.put("facility_npi", facilityNpi)
                    }

                    // The same object instance goes into both codes and localLookupJson, so later
                    // edits to one show in the other.
                    codes.put(key, codeObject)
                    localLookupJson.put(key, codeObject)

                    // Only the first item for a new id stores the resource, and the principal
                    // diagnosis step may already have stored it.
                    if(!originalMap.containsKey(id)){
                        if(api.isVerbose) {
                            Log.d("verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $id")
                            Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object $id")

                        }

                        originalMap.put(id, resourceJson)
                    } else {
                        if(api.isVerbose) {
                        Log.d("verbose", "${MedicarePreParser.TAG} id already contained in originalMap id=$id")
                        Log.d(MedicarePreParser.TAG, "id already contained in originalMap id=$id")
                        }
                    }


                }
            }
        }
    }
}
