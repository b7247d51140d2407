/*
 * Turns one DME-type claim resource into a medical-equipment record, an optional
 * principal-diagnosis record and one service record per HCPCS-coded item line. All of these go
 * into the shared "codes" object of lookup, keyed by ids built from the claim id plus fixed
 * suffixes. The equipment record also goes into localLookupJson, and the raw claim goes into
 * originalMap if the id is not there yet. Provider NPIs come from FhirR2Utils, which also receives
 * the caller's npis list. The equipment object is stored before the items are walked, so the
 * "services" array added at the end shows up through both stored references.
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

/**
 * Wraps the Api in a FhirR2Utils instance that every claim passed to addMedicalEquipment shares.
 */
class MedicalEquipmentPreParser (val api: Api) {

    private var utils: FhirR2Utils

    init {
        utils = FhirR2Utils(api)
    }

    /**
     * lookup must hold a "codes" object, even for non-DME claims, because it is read before the
     * type check. Missing it makes getJSONObject throw a JSONException. For claim id "x" the
     * equipment id becomes "x_medical_equipment".
     */
    fun addMedicalEquipment(resourceJson: JSONObject, originalMap: MutableMap<String, JSONObject>, lookup:JSONObject,
                      id: String, npis: MutableList<String>, localLookupJson:JSONObject) {

        val originalId = id
        val codes = lookup.getJSONObject("codes")
        val type = utils.getEobType(resourceJson)

        // Equipment only comes from DME type claims
        if (type != "DME") {
            return
        }

        var serviceIds: JSONArray? = null

        val medicalEquipmentObj = JSONObject()
        // type is always "DME" here, so claimType is always written.
        if (type != null)
            medicalEquipmentObj.put(CommonConstants.claimType, type)

        val equipmentId = originalId + "_medical_equipment"
        medicalEquipmentObj.put(OutputModelConstants.id, equipmentId)
        medicalEquipmentObj.put("original_id", originalId)
        medicalEquipmentObj.put(OutputModelConstants.type, OutputModelConstants.medicalEquipment)

        // The diagnosis record is keyed "x_medical_equipment_principal_diagnosis". Each service
        // record links to that id instead of copying the coding.
        val principalDiagnosisCoding = utils.getPrincipalDiagnosisCoding(resourceJson)
        var principalDiagnosisId:String? = null
        if (principalDiagnosisCoding != null) {
            val principalDiagnosisObj = JSONObject()
            principalDiagnosisId = originalId + "_medical_equipment_principal_diagnosis"
            principalDiagnosisObj.put(OutputModelConstants.id, principalDiagnosisId)
            principalDiagnosisObj.put("original_id", originalId)
            principalDiagnosisObj.put(CommonConstants.coding, principalDiagnosisCoding)
            // stored under its own id
            codes.put(principalDiagnosisId, principalDiagnosisObj)
            medicalEquipmentObj.put("principal_diagnosis", principalDiagnosisId)
        }

        if (originalId == "dme-21497671956") {
            Log.d("dd", "sss")
        }

        // Adds the provider and returns its NPI, "-1" if none
        val providerList = utils.addAndReturnProvider(resourceJson, npis)
        // Only the NPI half of the provider pair is used here. "-1" means no provider was matched.
        val providerNpi = providerList.first
        val facility = providerList.second
            if (providerNpi != "-1") {

                val providerNpis = JSONArray()
                medicalEquipmentObj.put("provider_npi", providerNpi)
            }

            // The same JSONObject instance is put into localLookupJson and codes. Puts made on it
            // later, such as "services", appear in both.
            localLookupJson.put(equipmentId, medicalEquipmentObj)

            // Add the medical equipment and services to the codes map
            codes.put(equipmentId, medicalEquipmentObj)

            // The first claim stored for an id is kept. A repeat id leaves originalMap unchanged
            // and only logs when verbose.
            if (!originalMap.containsKey(originalId)) {
                if (api.isVerbose()) {
                    Log.d("verbose", MedicarePreParser.TAG + " id not contained in originalMap,  adding this object " + equipmentId)
                    Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object " + equipmentId)
                }
                originalMap.put(originalId, resourceJson)
            } else {
                if (api.isVerbose()) {
                    Log.d("verbose", MedicarePreParser.TAG + " id already contained in originalMap id=" + equipmentId)
                    Log.d(MedicarePreParser.TAG, "id already contained in originalMap id=" + equipmentId)
                }
            }

            if (resourceJson.has("item")) {
                // the principal diagnosis is added to all of the items

                val items = resourceJson.getJSONArray("item")
                val numItems = items.length()
                // An item produces services only if it has "service", a "coding" inside it and a
                // "sequence". Items missing any of these are skipped without error.
                for (k1 in 0 until numItems) {
                    val item = items.getJSONObject(k1)
                    if (item.has("service")) {
                        val service = item.getJSONObject("service")
                        if (service.has(CommonConstants.coding)) {
                            // sequence must be within this scope
                            if (item.has("sequence")) {
                                // A numeric sequence such as 2 is read as "2". For claim "x" this
                                // gives the id "x_medical_equipment_service_seq_2".
                                val sequence = item.getString("sequence")
                                val coding = service.getJSONArray(CommonConstants.coding)
                                // Each HCPCS coding with a code yields a service. If one item has
                                // two HCPCS entries, both get the same id, so the second replaces
                                // the first in codes while serviceIds lists the id twice.
                                for (k in 0 until coding.length()) {
                                    val o = coding.getJSONObject(k)
                                    // we only care about the HCPCS codes which represent the medical equipment
                                    if (o.has(CommonConstants.system) && o.getString(CommonConstants.system) == "https://bluebutton.cms.gov/resources/codesystem/hcpcs") {
                                        if (o.has(CommonConstants.code)) {
                                            val code = o.getString(CommonConstants.code)

                                            val serviceId = originalId + "_medical_equipment_service_seq_" + sequence
                                            if (serviceIds == null)
                                                serviceIds = JSONArray()
                                            serviceIds!!.put(serviceId)

                                            val serviceObj = JSONObject()
                                            serviceObj.put(OutputModelConstants.id, serviceId)
                                            serviceObj.put("sequence", sequence)

                                            serviceObj.put("original_id", originalId)
                                            if (principalDiagnosisId != null)
                                                serviceObj.put(OutputModelConstants.principalDiagnosis, principalDiagnosisId)
                                            // The whole coding array is stored, non-HCPCS entries
                                            // included, not only the matching entry.
                                            serviceObj.put(CommonConstants.coding, coding)
                                            serviceObj.put(OutputModelConstants.type, "service")
                                            serviceObj.put(OutputModelConstants.resourceType, "ExplainationOfBenefit")

                                            // The provider NPI is stored as facility_npi on
                                            // services, while the equipment record holds it as
                                            // provider_npi.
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
                }
            }

        // "services" is written only when at least one HCPCS service was found. Otherwise the key
        // is absent rather than an empty array.
        if (serviceIds != null) {
            medicalEquipmentObj.put("services", serviceIds)
        }
    }

}
