/*
 * Converts a Medicare explanation-of-benefit JSON resource of type HHA or HOSPICE into a flat home
 * health/hospice entry. The entry's diagnoses and HCPCS service lines are written as separate
 * entries into the shared "codes" object and referenced from the entry by id. The one method
 * changes only structures the caller passes in: the lookup's codes object, localLookupJson,
 * originalMap, and npis, which it hands to FhirR2Utils calls. Because of the early returns, a
 * resource without a billable period still leaves its diagnosis entries in codes, and a resource
 * without items is stored in localLookupJson but is not recorded in originalMap.
 */
package com.valdanix.android.hxservices.medicare.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.parser.MedicarePreParser
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps one FhirR2Utils built from the same api for all its lookups; the class holds no other
 * state between calls.
 */
class HomeHealthHospicePreParser(val api: Api) {

    private var utils : FhirR2Utils = FhirR2Utils(api)

    @Throws(JSONException::class)
    fun addHomeHealthHospice(
        resourceJson: JSONObject, originalMap: MutableMap<String, JSONObject>,
        lookup: JSONObject, id: String, npis: MutableList<String>,
        localLookupJson: JSONObject) {
        val eobCodes = lookup.getJSONObject("codes")
        val eobType = utils.getEobType(resourceJson)
        // Any other EOB type returns before anything is written, so callers can pass every
        // resource through this method.
        if(eobType != "HHA" && eobType != "HOSPICE"){
            return
        }
        val homeHealthHospiceMap = JSONObject()
        // Child ids are built from the resource id, e.g. id "abc" gives "abc_homeHealthHospice"
        // here and "abc_hha_principal_diagnosis" below.
        val homeHealthHospiceObjectId = id + "_homeHealthHospice"
        homeHealthHospiceMap.put(OutputModelConstants.id, homeHealthHospiceObjectId)
        homeHealthHospiceMap.put("original_id", id)
        homeHealthHospiceMap.put("resourceType", resourceJson.getString("resourceType"))
        homeHealthHospiceMap.put(OutputModelConstants.type, OutputModelConstants.homeHealthHospice)
        val principalDiagnosisCoding = utils.getPrincipalDiagnosisCoding(resourceJson)
        var homeHealthPrincipalDiagnosisObjectId : String? = null
        if(principalDiagnosisCoding != null)
        {
            val diagnosisMap = JSONObject()
            homeHealthPrincipalDiagnosisObjectId = id + "_hha_principal_diagnosis"
            diagnosisMap.put(OutputModelConstants.id, homeHealthPrincipalDiagnosisObjectId)
            diagnosisMap.put("original_id", id)
            diagnosisMap.put(CommonConstants.coding, principalDiagnosisCoding)
            // The coding is stored once in the shared codes object, and the entry keeps only the
            // id that points to it.
            eobCodes.put(homeHealthPrincipalDiagnosisObjectId, diagnosisMap)
            homeHealthHospiceMap.put("principal_diagnosis", homeHealthPrincipalDiagnosisObjectId)
        }
        // Assigned only inside the branch below and read only there, so it needs no initial value.
        var homeHealthAdmittingDiagnosisObjectId : String?;
        val admittingDiagnosisCoding = utils.getAdmittingDiagnosisCoding(resourceJson)
        if(admittingDiagnosisCoding != null)
        {
            val diagnosisMap = JSONObject()
            homeHealthAdmittingDiagnosisObjectId = id + "_hha_admitting_diagnosis"
            diagnosisMap.put(OutputModelConstants.id, homeHealthAdmittingDiagnosisObjectId)
            diagnosisMap.put("original_id", id)
            diagnosisMap.put(CommonConstants.coding, admittingDiagnosisCoding)
            eobCodes.put(homeHealthAdmittingDiagnosisObjectId, diagnosisMap)
            homeHealthHospiceMap.put("admitting_diagnosis", homeHealthAdmittingDiagnosisObjectId)
        }
        var providerNpi = utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
        val npiSet = linkedSetOf<String>()
        if(providerNpi != null) {
            npiSet.add(providerNpi)
            homeHealthHospiceMap.put("provider_npi", providerNpi)
        }
        val billablePeriod = utils.getBillablePeriod(resourceJson)

        val datePeriod = DatePeriod()
        if (billablePeriod != null) {
            datePeriod.start = billablePeriod.getString("start")
            // A period without an end leaves datePeriod.end unset; the entry is still stored.
            if (billablePeriod.has("end")) datePeriod.end = billablePeriod.getString("end")
            homeHealthHospiceMap.put(
                OutputModelConstants.billablePeriod,
                billablePeriod
            )
        }
        // By this point the diagnosis entries are already in eobCodes, so skipping the resource
        // here does not remove them.
        if(billablePeriod == null) {
            return
        }
        utils.addProvidersToNpiListAndGetNpis(resourceJson, npis)
        // JSONObject.put stores the reference, so the "services" array added to
        // homeHealthHospiceMap later also shows up in this stored entry.
        localLookupJson.put(homeHealthHospiceObjectId, homeHealthHospiceMap)

        if (resourceJson.has("item")) {
            var serviceObjectArray: JSONArray? = null
            val itemArray = resourceJson.getJSONArray("item")
            val itemArraySize = itemArray.length()
            for (currentIndex in 0 until itemArraySize) {
                val itemObject = itemArray.getJSONObject(currentIndex)
                // A missing sequence stays null, and string concatenation then gives ids ending in
                // "_seq_null". With id "abc" and sequence "2", the id is "abc_hha_service_seq_2".
                val sequence : String? = if (itemObject.has("sequence")) {
                    itemObject.getString("sequence")
                } else {
                    null
                }
                if (itemObject.has("service")) {
                    val serviceObject = itemObject.getJSONObject("service")
                    if (serviceObject.has(CommonConstants.coding)) {
                        val currentCodingArray = serviceObject.getJSONArray(CommonConstants.coding)
                        val currentCodingArraySize = currentCodingArray.length()
                        for (currentCodingIndex in 0 until currentCodingArraySize) {
                            val formattedCodingObject = currentCodingArray.getJSONObject(currentCodingIndex)
                            // getString throws JSONException when a coding has no system, and the
                            // method's @Throws passes that to the caller.
                            val codingSystem = formattedCodingObject.getString(CommonConstants.system)
                            // Only HCPCS codings create a service entry, but the whole coding
                            // array of the item is stored with it.
                            if(codingSystem == "https://bluebutton.cms.gov/resources/codesystem/hcpcs")
                            {
                                val serviceMap = JSONObject()
                                val serviceId = id + "_hha_service_seq_" + sequence
                                serviceMap.put(OutputModelConstants.id, serviceId)
                                serviceMap.put("original_id", id)
                                serviceMap.put(CommonConstants.coding, currentCodingArray)
                                serviceMap.put("principal_diagnosis", homeHealthPrincipalDiagnosisObjectId)
                                // The provider is read from the whole resource, not from the item,
                                // so every service line of one resource gets the same NPI and
                                // type.
                                val providerNpiAndTypePair = utils.addAndReturnProvider(resourceJson, npis)
                                val providerNpi = providerNpiAndTypePair.first
                                val providerType = providerNpiAndTypePair.second
                                // "-1" is the value that means no provider was found, and in that
                                // case no NPI field is set.
                                if (providerNpi != "-1") {
                                    if (serviceObjectArray == null) {
                                        serviceObjectArray = JSONArray()
                                    }
                                    // Type "69" or "81" gives facility_npi, a null type gives
                                    // provider_npi, and any other type sets neither field.
                                    if(providerType != null) {
                                        if(providerType == "69"
                                            || providerType == "81")
                                        {
                                            serviceMap.put("facility_npi", providerNpi)
                                        }
                                    } else {
                                        serviceMap.put("provider_npi", providerNpi)
                                    }

                                }
                                eobCodes.put(serviceId, serviceMap)
                                if (serviceObjectArray == null) {
                                    serviceObjectArray = JSONArray()
                                }
                                serviceObjectArray.put(serviceId)
                            }
                        }
                    }
                }
            }
            // "services" is added only when at least one HCPCS coding was found, so entries with
            // no matching codings have no such key.
            if (serviceObjectArray != null) {
                homeHealthHospiceMap.put("services", serviceObjectArray)
            }
        } else {
            return
        }
        // The first resource seen for an id is kept, and later resources with the same id do not
        // replace it.
        if (!originalMap.containsKey(id)) {
            // Logging happens only in verbose mode, and each message is written under two tags.
            if(api.isVerbose) {
                Log.d(
                    "verbose",
                    MedicarePreParser.TAG + " id not contained in originalMap,  adding this object " + id
                )
                Log.d(
                    MedicarePreParser.TAG,
                    " id not contained in originalMap,  adding this object " + id
                )
            }
            originalMap[id] = resourceJson
        } else {
            if(api.isVerbose) {
                Log.d(
                    "verbose",
                    MedicarePreParser.TAG + " id already contained in originalMap id=" + id
                )
                Log.d(
                    MedicarePreParser.TAG,
                    "id already contained in originalMap id=" + id
                )
            }
        }
        // This runs only when the resource got past both early returns and its original was
        // recorded.
        utils.addPrimaryProviderNpi(resourceJson, npis)
    }

}
