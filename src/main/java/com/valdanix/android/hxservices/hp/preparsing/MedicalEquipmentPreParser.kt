/*
 * Turns one explanation-of-benefit resource whose claim type is "DME" into a medical-equipment
 * record, plus linked principal-diagnosis and service records. The equipment record and its
 * children go into the shared "codes" object inside lookup, keyed by ids built from the source id.
 * The same equipment object is also stored in localLookupJson. The raw resource is kept in
 * originalMap the first time its id is seen. FhirR2Utils supplies the claim type, the diagnosis
 * coding and the provider NPI, and the npis list is passed through to its provider lookup.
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

class MedicalEquipmentPreParser(val api: Api) {

    private var utils = FhirR2Utils(api)

    fun addMedicalEquipment(
        resourceJson: JSONObject,
        originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject,
        id: String,
        npis: MutableList<String>,
        localLookupJson: JSONObject
    ) {
        // lookup must already hold a "codes" object, because getJSONObject throws JSONException
        // otherwise, and this happens before the claim type is checked.
        val codes = lookup.getJSONObject("codes")
        val eobType = utils.getEobType(resourceJson)
        // Only DME claims go on; a null claim type also fails this test and returns with nothing
        // written.
        if (eobType != "DME") return

        val meJson = JSONObject()
        if (eobType != null) {
            meJson.put(CommonConstants.claimType, eobType)
        }
        // Derived ids add fixed suffixes to the source id, so id "dme-1" gives
        // "dme-1_medical_equipment" and "dme-1_medical_equipment_principal_diagnosis".
        val meId = "${id}_medical_equipment"
        meJson.put(OutputModelConstants.id, meId)
        meJson.put("original_id", id)
        meJson.put(OutputModelConstants.type, OutputModelConstants.medicalEquipment)

        val principalDiagnosisCoding = utils.getPrincipalDiagnosisCoding(resourceJson)
        // Stays null when there is no principal coding; Android's JSONObject.put with a null value
        // drops the key, so service records then have no principal diagnosis entry.
        var principalDiagnosisId: String? = null
        if (principalDiagnosisCoding != null) {
            val diagJson = JSONObject()
            principalDiagnosisId = "${id}_medical_equipment_principal_diagnosis"
            diagJson.put(OutputModelConstants.id, principalDiagnosisId)
            diagJson.put("original_id", id)
            diagJson.put(CommonConstants.coding, principalDiagnosisCoding)
            codes.put(principalDiagnosisId, diagJson)
            meJson.put("principal_diagnosis", principalDiagnosisId)
        }

        if (id == "dme-21497671956") {
            Log.d("dd","sss")
        }
        // The first element of the pair is the NPI string, and "-1" is treated as no provider,
        // which leaves provider_npi off the record.
        val pair = utils.addAndReturnProvider(resourceJson, npis)
        val ccwProviderSpecialty = pair.second
        val providerNpi = pair.first
        if (providerNpi != "-1") {
            val providerNpis = JSONArray()
            meJson.put("provider_npi", providerNpi)
        }

        // The same JSONObject instance goes into both localLookupJson and codes, so the services
        // array attached at the end shows up in both.
        localLookupJson.put(meId, meJson)

        codes.put(meId, meJson)

        // The first resource stored for an id is kept; later resources with that id are only
        // logged, and only when verbose.
        if (!originalMap.containsKey(id)) {
            if (api.isVerbose) {
                Log.d("verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $meId")
                Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object $meId")
            }
            originalMap[id] = resourceJson
        } else {
            if (api.isVerbose) {
                Log.d("verbose", "${MedicarePreParser.TAG} id already contained in originalMap id=$meId")
                Log.d(MedicarePreParser.TAG, "id already contained in originalMap id=$meId")
            }
        }

        // Created lazily, so "services" is written only when at least one HCPCS coding was found.
        var serviceJsonArray: JSONArray? = null
        if (resourceJson.has("item")) {
            val itemArray = resourceJson.getJSONArray("item")
            val numItems = itemArray.length()
            for (i in 0 until numItems) {
                val item = itemArray.getJSONObject(i)
                if (item.has("service")) {
                    val service = item.getJSONObject("service")
                    // Items without a sequence are skipped, because the sequence is part of the
                    // service id.
                    if (service.has(CommonConstants.coding) && item.has("sequence")) {
                        val sequence = item.getString("sequence")
                        val arrayCoding = service.getJSONArray(CommonConstants.coding)
                        val numCodings = arrayCoding.length()
                        for (j in 0 until numCodings) {
                            val coding = arrayCoding.getJSONObject(j)
                            if (coding.has(CommonConstants.system) && coding.getString(CommonConstants.system) ==
                                "https://bluebutton.cms.gov/resources/codesystem/hcpcs" && coding.has(CommonConstants.code)
                            ) {
                                val code = coding.getString(CommonConstants.code)
                                // The id depends on the sequence alone; for example, id "dme-1"
                                // with sequence "2" gives "dme-1_medical_equipment_service_seq_2".
                                // Each matching coding in one item therefore writes the same key
                                // in codes and appends the id to the array again.
                                val serviceId = "${id}_medical_equipment_service_seq_${sequence}"
                                if (serviceJsonArray == null)
                                    serviceJsonArray = JSONArray()
                                serviceJsonArray.put(serviceId)
                                val serviceObj = JSONObject()
                                serviceObj.put(OutputModelConstants.id, serviceId)
                                serviceObj.put("sequence", sequence)
                                serviceObj.put("original_id", id)
                                serviceObj.put(OutputModelConstants.principalDiagnosis, principalDiagnosisId)
                                // The service's whole coding array is stored, not just the HCPCS
                                // entry that matched.
                                serviceObj.put(CommonConstants.coding, arrayCoding)
                                serviceObj.put(OutputModelConstants.type, "service")
                                serviceObj.put(OutputModelConstants.resourceType, "ExplainationOfBenefit")
                                if (providerNpi != "-1") {
                                    serviceObj.put("facility_npi", providerNpi)
                                }
                                codes.put(serviceId, serviceObj)
                            }
                        }
                    }
                }

            }
        }

        if (serviceJsonArray != null) {
            meJson.put("services", serviceJsonArray)
        }

    }
}
