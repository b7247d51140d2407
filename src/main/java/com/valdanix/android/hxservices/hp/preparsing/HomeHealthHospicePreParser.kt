/*
 * Builds a home health or hospice summary entry from an HHA or HOSPICE claim resource, together
 * with separate diagnosis and service entries that the summary references by id. Diagnosis and
 * service entries go into the "codes" object of lookup, while the summary goes only into
 * localLookupJson. The summary is stored before its services array is attached, and the array
 * reaches it through the shared object reference. NPIs are gathered into npis through utils at
 * several points. The raw resource is recorded in originalMap only when the claim has both a
 * billable period and an item array.
 */
package com.valdanix.android.hxservices.hp.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.parser.MedicarePreParser
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps one FhirR2Utils built from the same api; all output goes to the maps and list passed into
 * addHomeHealthHospice.
 */
class HomeHealthHospicePreParser(val api: Api) {
    private var utils: FhirR2Utils = FhirR2Utils(api)
    /**
     * Returns early with partial output in three cases. A wrong claim type writes nothing. A
     * missing billable period leaves only the diagnosis entries in codes. A missing item array
     * leaves the summary in localLookupJson without touching originalMap.
     */
    fun addHomeHealthHospice(resourceJson: JSONObject,
                             originalMap: MutableMap<String, JSONObject>,
                             lookup: JSONObject,
                             id: String,
                             npis: MutableList<String>,
                             localLookupJson: JSONObject
    ) {
        // lookup must already hold a "codes" object; getJSONObject throws otherwise, before the
        // claim type is checked.
        val lookupMap = lookup.getJSONObject("codes")
        val eobType = utils.getEobType(resourceJson)
        if (eobType != "HHA" && eobType != "HOSPICE") return

        var homeHealthHospiceJsonObject = JSONObject()
        var currentId = "${id}_homeHealthHospice"
        homeHealthHospiceJsonObject.put( OutputModelConstants.id, currentId )
        homeHealthHospiceJsonObject.put( "original_id", id )
        // getString throws when resourceJson has no resourceType, aborting before any entry is
        // stored.
        homeHealthHospiceJsonObject.put( "resourceType", resourceJson.getString(
            "resourceType") )
        homeHealthHospiceJsonObject.put( OutputModelConstants.type, OutputModelConstants.homeHealthHospice )

        val principalDiagnosisCoding = utils.getPrincipalDiagnosisCoding(resourceJson)
        // principalDiagnosisId stays null when no coding is found; services then get no
        // principal_diagnosis key, because JSONObject.put with a null value removes the mapping.
        val principalDiagnosisId = if (principalDiagnosisCoding != null) {
            val diagnosisJsonObject = JSONObject()
            // For id "abc" the diagnosis ids are "abc_hha_principal_diagnosis" and
            // "abc_hha_admitting_diagnosis"; these entries carry no type or claimType field.
            val diagnosisId = "${id}_hha_principal_diagnosis"
            diagnosisJsonObject.put( OutputModelConstants.id, diagnosisId )
            diagnosisJsonObject.put( "original_id", id )
            diagnosisJsonObject.put( CommonConstants.coding, principalDiagnosisCoding )
            lookupMap.put( diagnosisId, diagnosisJsonObject )
            homeHealthHospiceJsonObject.put( "principal_diagnosis", diagnosisId )
            diagnosisId
        } else {
            null
        }
        val admittingDiagnosisCoding = utils.getAdmittingDiagnosisCoding(resourceJson)
        if (admittingDiagnosisCoding != null) {
            val diagnosisJsonObject = JSONObject()
            val diagnosisId = "${id}_hha_admitting_diagnosis"
            diagnosisJsonObject.put( OutputModelConstants.id, diagnosisId )
            diagnosisJsonObject.put( "original_id", id )
            diagnosisJsonObject.put( CommonConstants.coding, admittingDiagnosisCoding )
            lookupMap.put( diagnosisId, diagnosisJsonObject )
            homeHealthHospiceJsonObject.put( "admitting_diagnosis", diagnosisId )
        }

        // When found, the primary provider's NPI is written as provider_npi on the summary entry.
        val providerNpi =
            utils.addAndReturnPrimaryProviderNpi(resourceJson, npis)
        var distinctProviders = LinkedHashSet<String>()
        if (providerNpi != null) {
            distinctProviders.add(providerNpi)
            homeHealthHospiceJsonObject.put( "provider_npi", providerNpi)
        }
        val billablePeriod = utils.getBillablePeriod( resourceJson )

        val datePeriod = DatePeriod()
        // The if branch evaluates to the object returned by put, which is the summary itself and
        // never null, so the elvis return fires only when there is no billable period.
        val datePeriodJson = if (billablePeriod != null) {
            datePeriod.start = billablePeriod.getString( "start" )
            // getString throws if the period lacks "start"; a missing "end" leaves datePeriod.end
            // unset and the entry is still stored.
            if (billablePeriod.has( "end" )) datePeriod.end = billablePeriod.getString( "end" )
            homeHealthHospiceJsonObject.put( OutputModelConstants.billablePeriod, billablePeriod )
        } else {
            null
        } ?: return
        val collectProvidersToNpiListAndGetNpis = utils.addProvidersToNpiListAndGetNpis(
            resourceJson, npis )
        // The summary is stored before services are attached; the later services put lands on this
        // same instance.
        localLookupJson.put(currentId, homeHealthHospiceJsonObject )
        // Without an item array the method stops here, so the originalMap update and the final
        // primary-provider call are skipped.
        val groupItem = if (resourceJson.has("item")) {
            resourceJson.getJSONArray("item") } else { null } ?: return
        val groupItemLength = groupItem.length()
        var hhaServicesJsonArray: JSONArray? = null
        for (groupItemindex in 0 until groupItemLength) {
            val item = groupItem.getJSONObject(groupItemindex)
            // getString turns a numeric sequence into text; an item with no sequence gets an id
            // such as "abc_hha_service_seq_null", and all such items share that key.
            val sequence = if (item.has("sequence")) {
                item.getString("sequence")
            } else {
                null
            }
            if (item.has("service")) {
                val serviceJsonObject = item.getJSONObject("service")
                if (serviceJsonObject.has(CommonConstants.coding)) {
                    val coding = serviceJsonObject.getJSONArray(CommonConstants.coding)
                    val codingLength = coding.length()
                    for (codingIndex in 0 until codingLength) {
                        val codingItem = coding.getJSONObject(codingIndex)
                        // getString throws on a coding without a system; every HCPCS coding in one
                        // item yields the same serviceId, so the codes entry is rewritten and the
                        // id is appended to services once per match.
                        if (codingItem.getString(CommonConstants.system) ==
                            "https://bluebutton.cms.gov/resources/codesystem/hcpcs") {
                            val serviceId = "${id}_hha_service_seq_${sequence}"
                            var serviceJsonObject = JSONObject()
                            serviceJsonObject.put( OutputModelConstants.id, serviceId )
                            serviceJsonObject.put( "original_id", id )
                            // The whole coding array of the service is stored, including codings
                            // from other systems.
                            serviceJsonObject.put( CommonConstants.coding, coding )
                            serviceJsonObject.put( "principal_diagnosis", principalDiagnosisId )
                            val providerNpiFromCoding = utils.addAndReturnProvider( resourceJson, npis )
                            val provider = providerNpiFromCoding.first
                            val specialityCode = providerNpiFromCoding.second
                            // A provider of "-1" means none was found; specialties other than 69,
                            // 81 and null write no NPI.
                            if (provider != "-1") {
                                // Specialty codes 69 and 81 are stored as facility NPIs
                                when (specialityCode) {
                                    "69", "81" -> {
                                        serviceJsonObject.put( "facility_npi", provider )
                                    }
                                    null -> {
                                        serviceJsonObject.put( "provider_npi", provider )
                                    }
                                }
                            }
                            lookupMap.put( serviceId, serviceJsonObject)
                            // The array is created on the first HCPCS match, so a claim without
                            // any match gets no services key.
                            if (hhaServicesJsonArray == null) {
                                hhaServicesJsonArray = JSONArray()
                            }
                            hhaServicesJsonArray.put(serviceId)
                        }
                    }
                }
            }
        }
        if ( hhaServicesJsonArray != null) homeHealthHospiceJsonObject.put( "services", hhaServicesJsonArray )
        // An existing originalMap entry for this id is kept and only logged.
        if (!originalMap.containsKey(id)) {
            if (api.isVerbose()) {
                Log.d( "verbose",
                    "${MedicarePreParser.TAG} id not contained in originalMap, " +
                            " adding this object $id" )
                Log.d(MedicarePreParser.TAG, " id not contained in originalMap, "
                        + " adding this object $id")
            }
            originalMap[id] = resourceJson
        } else {
            if (api.isVerbose()) {
                Log.d( "verbose", MedicarePreParser.TAG + " id already contained in originalMap id=${id}" )
                Log.d(MedicarePreParser.TAG, "id already contained in originalMap id=${id}")
            }
        }
        // Reached only when the claim has a billable period and an item array.
        utils.addPrimaryProviderNpi(resourceJson, npis)
    }
}
