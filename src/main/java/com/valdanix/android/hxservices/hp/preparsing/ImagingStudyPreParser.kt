/*
 * Builds an imaging-study record from a CARRIER claim that has an HCPCS coding, when
 * hasTypeOfService is true. The record is keyed by the claim id and the coding's line sequence.
 * The one record object goes into both localLookupJson and lookup's "codes", and the raw claim
 * goes into originalMap. npis is extended through FhirR2Utils before the record is built.
 */
package com.valdanix.android.hxservices.hp.preparsing

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.parser.MedicarePreParser
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONException
import org.json.JSONObject

class ImagingStudyPreParser(val api : Api) {
    private val utils = FhirR2Utils(api)
    @Throws(JSONException::class)
    fun addImagingStudies(resourceJson: JSONObject, originalMap: MutableMap<String, JSONObject>, lookup: JSONObject, id : String, npis: MutableList<String>, localLookupJson: JSONObject){
        val lookupCodesJsonObject = lookup.getJSONObject("codes")
        val type = utils.getEobType(resourceJson)
        if(type != "CARRIER")
            return
        val hasTypeOfServiceOne = utils.hasTypeOfService(resourceJson)
        // Returns when no HCPCS coding is found. The pair's first value is the line sequence and
        // its second is the coding. Example: claim "c7" with sequence 1 gives
        // "c7_imaging_study_seq_1".
        val codingForHcpc = utils.getSeqAndCodingFor(resourceJson,"https://bluebutton.cms.gov/resources/codesystem/hcpcs")?:return
        // When hasTypeOfService is false, nothing is written for this claim.
        if(hasTypeOfServiceOne) {
            utils.addProvidersToNpiListAndGetNpis(resourceJson,npis)
            val modelJsonObject = JSONObject()
            type?.let{
                modelJsonObject.put(CommonConstants.claimType, type)
            }
            val newId = id + "_imaging_study_seq_" + codingForHcpc.first
            modelJsonObject.put(OutputModelConstants.id, newId)
            modelJsonObject.put("original_id", id)

            modelJsonObject.put("sequence", codingForHcpc.first)
            modelJsonObject.put(OutputModelConstants.type, OutputModelConstants.imagingStudy)
            modelJsonObject.put(OutputModelConstants.coding, codingForHcpc.second)
            val npiNubmerPair = utils.addAndReturnProvider(resourceJson,npis)
            val npiNumber = npiNubmerPair.first
            val practitionerRole = npiNubmerPair.second
            // An NPI of "-1" means none was found, and provider_npi is then left out.
            if(npiNumber != "-1")
                modelJsonObject.put("provider_npi", npiNubmerPair.first)
            localLookupJson.put(newId,modelJsonObject)

            lookupCodesJsonObject.put(newId,modelJsonObject)
            // The first resource stored for an id is kept; verbose mode changes only the logging.
            if(!originalMap.containsKey(id)){
                if(api.isVerbose()) {
                    Log.d("verbose","${MedicarePreParser.TAG} id not contained in originalMap,  adding this object $newId")
                    Log.d(MedicarePreParser.TAG," id not contained in originalMap,  adding this object $newId")
                }
                originalMap[id] = resourceJson
            }else{
                if(api.isVerbose()) {
                    Log.d("verbose","${MedicarePreParser.TAG} id already contained in originalMap id=$newId")
                    Log.d(MedicarePreParser.TAG,"id already contained in originalMap id=$newId")
                }
            }
        }

    }
}
