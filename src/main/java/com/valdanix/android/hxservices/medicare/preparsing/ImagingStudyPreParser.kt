/*
 * Turns a CARRIER claim that carries both a HCPCS coding and a type of service into an
 * imaging-study record. The record goes into both localLookupJson and the "codes" table of lookup,
 * and the source claim is kept in originalMap. Provider NPIs found on the claim are appended to
 * npis through FhirR2Utils.
 */
package com.valdanix.android.hxservices.medicare.preparsing

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.parser.MedicarePreParser
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONObject

class ImagingStudyPreParser(val api: Api) {

    private lateinit var utils: FhirR2Utils

    init {
        utils = FhirR2Utils(api)
    }

    /**
     * lookup must hold "codes", or getJSONObject throws even for non-carrier claims, which
     * otherwise return with nothing changed.
     */
    fun addImagingStudies(resourceJson: JSONObject,
                          originalMap: MutableMap<String, JSONObject>,
                          lookup: JSONObject,
                          id: String,
                          npis: MutableList<String>,
                          localLookupJson: JSONObject) {
        val codesLookup = lookup.getJSONObject("codes")

        val eobType = utils.getEobType(resourceJson)
        if (eobType != "CARRIER") {
            return
        }
        val hasTos = utils.hasTypeOfService(resourceJson)
        // The pair's first value is the sequence used in the id and record, and its second is the
        // coding stored on it. A null result, or a claim without a type of service, writes
        // nothing.
        val imagingStudyHcpcsObj = utils.getSeqAndCodingFor(resourceJson,
                "https://bluebutton.cms.gov/resources/codesystem/hcpcs")
        if (imagingStudyHcpcsObj != null && hasTos) {
            // We found an hcpcs code and a type of service
            utils.addProvidersToNpiListAndGetNpis(resourceJson, npis)
            val imagingObject = JSONObject()
            if (eobType != null) {
                imagingObject.put(CommonConstants.claimType, eobType)
            }
            // Example: claim "xyz" with sequence 4 gives "xyz_imaging_study_seq_4", so each claim
            // yields at most one record.
            val imagingId = "${id}_imaging_study_seq_${imagingStudyHcpcsObj.first}"
            imagingObject.put(OutputModelConstants.id, imagingId)
            imagingObject.put("original_id", id)
            imagingObject.put("sequence", imagingStudyHcpcsObj.first)
            imagingObject.put(OutputModelConstants.type, OutputModelConstants.imagingStudy)
            imagingObject.put(OutputModelConstants.coding, imagingStudyHcpcsObj.second)
            val providerNpiObj = utils.addAndReturnProvider(resourceJson, npis)
            val serviceCode = providerNpiObj.second
            // "-1" means no provider, in which case provider_npi is left off.
            if (providerNpiObj.first != "-1") {
                imagingObject.put("provider_npi", providerNpiObj.first)
            }
            localLookupJson.put(imagingId, imagingObject)

            // The same object is stored in both tables, so a later change to it shows in each.
            codesLookup.put(imagingId, imagingObject)
            // First writer wins. The messages are logged only when api is verbose.
            if (!originalMap.containsKey(id)) {
                if (api.isVerbose()) {
                    Log.d("verbose", "${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $imagingId")
                    Log.d(MedicarePreParser.TAG, " id not contained in originalMap,  adding this object $imagingId")
                }
                originalMap[id] = resourceJson
            } else {
                if (api.isVerbose()) {
                    Log.d("verbose", "${MedicarePreParser.TAG} id already contained in originalMap id=$imagingId")
                    Log.d(MedicarePreParser.TAG, "id already contained in originalMap id=$imagingId")
                }
            }
        }
    }

}
