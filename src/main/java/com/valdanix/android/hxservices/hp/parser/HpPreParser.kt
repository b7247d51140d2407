/*
 * Walks every entry of a list of bundle JSON objects and hands each entry resource that has an id
 * to a chain of category pre-parsers. All of them share the caller's originalMap, lookupJson and
 * localLookupJson, and a single npis list that grows during the walk. Per entry the order is
 * unknown codes, diagnostic tests, hospitalizations, imaging studies, medical equipment,
 * outpatient visits and home health/hospice, and the outpatient pre-parser is given the whole
 * bundle list instead of the single resource. After all bundles are done, the ER visit pre-parser
 * runs once over every bundle, and then the collected npis are appended to lookupJson's "npis"
 * array.
 */
package com.valdanix.android.hxservices.hp.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.medicare.preparsing.DiagnosticTestPreParser
import com.valdanix.android.hxservices.medicare.preparsing.ErVisitPreParser
import com.valdanix.android.hxservices.medicare.preparsing.HomeHealthHospicePreParser
import com.valdanix.android.hxservices.medicare.preparsing.HospitalizationPreParser
import com.valdanix.android.hxservices.medicare.preparsing.ImagingStudyPreParser
import com.valdanix.android.hxservices.medicare.preparsing.MedicalEquipmentPreParser
import com.valdanix.android.hxservices.medicare.preparsing.OutpatientVisitPreParser
import com.valdanix.android.hxservices.medicare.preparsing.UnknownCodesPreParser
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.ProgressListener

import org.json.JSONObject

class HpPreParser (var api: Api)  {
    val utils = FhirR2Utils(api)
    private val diagnosticTestPreParser = DiagnosticTestPreParser(api)
    private val hospitalizationPreParser = HospitalizationPreParser(api)
    private val imagingStudyPreParser = ImagingStudyPreParser(api)
    private val medicalEquipmentPreParser = MedicalEquipmentPreParser(api)
    private val outpatientVisitPreParser = OutpatientVisitPreParser(api)
    private val homeHealthHospicePreParser = HomeHealthHospicePreParser(api)
    private val erVisitPreParser = ErVisitPreParser(api)
    private val unknownCodesPreParser = UnknownCodesPreParser(api)

    fun getAllCodes(
        bundlesJson: List<JSONObject>, progressListener: ProgressListener,
        originalMap: MutableMap<String, JSONObject>, lookupJson: JSONObject, localLookupJson: JSONObject ) {
        // Shared accumulator: every pre-parser call receives this same list, and it is only
        // written into lookupJson after all bundles and the ER pass. Nothing here removes
        // duplicates.
        val npis = mutableListOf<String>()
        for (bundleJson in bundlesJson) {
            // A bundle without an "entry" array is skipped silently and contributes nothing.
            if (bundleJson.has("entry")) {
                val entryArr = bundleJson.getJSONArray("entry")
                // For an empty entry array the range is 0..-1, which runs zero times.
                for (ie in 0..entryArr.length()-1){
                    // Progress is reported once per entry before the resource and id checks, so
                    // entries that are skipped later are still counted.
                    progressListener.parsingProgress(
                        ProgressListener.keyHealthPartners,
                        ProgressListener.messageTypeEobs)
                    val entry = entryArr.getJSONObject(ie)
                    if (!entry.has("resource")) {
                        continue
                    }
                    val resourceJson = entry.getJSONObject("resource")
                    // An entry whose resource has no id is skipped before it reaches any
                    // pre-parser, including the outpatient one that reads the whole bundle list.
                    val id = getId(resourceJson) ?: continue

                    //create unknown array codes
                    unknownCodesPreParser.addUnknownCodes(resourceJson, originalMap, lookupJson, id, npis, localLookupJson)
                    //create dt array codes
                    diagnosticTestPreParser.addDiagnosticTests(resourceJson, originalMap, lookupJson, id, npis, localLookupJson)
                    //create hospitalizations array codes
                    hospitalizationPreParser.addHospitalizations(entryArr, resourceJson, originalMap, lookupJson, id, npis, localLookupJson)
                    // create hxs image array codes
                    imagingStudyPreParser.addImagingStudies(resourceJson, originalMap, lookupJson, id, npis, localLookupJson)
                    // medical equipment
                    medicalEquipmentPreParser.addMedicalEquipment(resourceJson, originalMap, lookupJson, id, npis, localLookupJson)

                    //create outpatient visits array codes
                    outpatientVisitPreParser.addOutpatientVisit(bundlesJson, originalMap, lookupJson, npis, localLookupJson)
                    //create home health hospice array codes
                    homeHealthHospicePreParser.addHomeHealthHospice(resourceJson, originalMap, lookupJson, id, npis, localLookupJson)
                }
            }
        }
        //create ER visit array codes
        erVisitPreParser.addErVisits(bundlesJson, originalMap, lookupJson, npis, localLookupJson)

        //add the collected npis into the lookup npis array at the end
        if (api.isVerbose) {
            Log.d("verbose", "$TAG npis are now being added to the lookup object")
            Log.d(TAG, "npis are now being added to the lookup object")
        }
        // lookupJson must already hold an "npis" array, because getJSONArray throws JSONException
        // otherwise. The npis are put into that existing array, so lookupJson is changed in place.
        val npisJson = lookupJson.getJSONArray("npis")
        if (npis.size>0) {
            npis.forEach{ npisJson.put(it) }
        }
    }

    /**
     * entry.resource.id
     *
     */
    private fun getId(resourceJson: JSONObject): String? {
        // Returns null when the id key is absent, which the caller turns into a skipped entry.
        if (!resourceJson.has(OutputModelConstants.id)) return null
        val id = resourceJson.getString(OutputModelConstants.id)
        return id
    }

    companion object {
        val TAG: String = HpPreParser::class.java.simpleName
    }

}
