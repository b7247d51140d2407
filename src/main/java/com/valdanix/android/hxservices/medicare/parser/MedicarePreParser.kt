/*
 * Walks every entry of every Medicare bundle and hands each resource that has an id to a fixed
 * chain of pre-parsers. These pre-parsers fill the shared originalMap, lookup JSON, local lookup
 * JSON and a running NPI list. ER visits are handled once, after all bundles, from the whole
 * bundle list. The NPIs gathered along the way are appended to the lookup's "npis" array at the
 * end, so lookupJson must already hold that array.
 */
package com.valdanix.android.hxservices.medicare.parser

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

class MedicarePreParser(var api: Api) {

    val utils = FhirR2Utils(api)


    private var diagnosticTestPreParser: DiagnosticTestPreParser = DiagnosticTestPreParser(api)
    private var hospitalizationPreParser: HospitalizationPreParser = HospitalizationPreParser(api)
    private var imagingStudyPreParser: ImagingStudyPreParser = ImagingStudyPreParser(api)
    private var medicalEquipmentPreParser: MedicalEquipmentPreParser = MedicalEquipmentPreParser(api)
    private var outpatientVisitPreParser: OutpatientVisitPreParser = OutpatientVisitPreParser(api)
    private var homeHealthHospicePreParser = HomeHealthHospicePreParser(api)
    private var erVisitPreParser = ErVisitPreParser(api)
    private var unknownCodesPreParser = UnknownCodesPreParser(api)




    /**
     * Reports progress once per entry, whether or not the entry holds a resource. Entries without
     * "resource" or without an id are skipped by all pre-parsers.
     */
    fun getAllCodes(
        bundlesJson: MutableList<JSONObject>,
        progressListener: ProgressListener,
        originalMap: MutableMap<String, JSONObject>, lookupJson: JSONObject, localLookupJson:JSONObject
    ) {
        // Shared by every pre-parser call below and by the ER pass, then copied into the lookup's
        // "npis" array once at the end.
        val npis = mutableListOf<String>()

        bundlesJson?.forEach { bundleJson ->
            if (bundleJson.has("entry")) {
                val allEobs = bundleJson.getJSONArray("entry")
                // The length check is needed because a do-while body runs once before its test.
                // With it, indices run from 0 to length-1; for example, 3 entries give 0, 1 and 2.
                if (allEobs.length() > 0) {
                    var startingIndex = 0
                    do {
                        progressListener.parsingProgress(ProgressListener.keyMedicare, ProgressListener.messageTypeEobs)
                        val enty = allEobs.getJSONObject(startingIndex)
                        if (enty.has("resource")) {
                            val resourceJson = enty.getJSONObject("resource")

                            val id = getId(resourceJson)

                            // The calls run in this fixed order on the same resource. The
                            // hospitalization step also gets the whole entry array, and the
                            // outpatient step gets all bundles rather than this resource.
                            id?.let {
                                unknownCodesPreParser.addUnknownCodes(resourceJson, originalMap , lookupJson, id, npis, localLookupJson)
                                diagnosticTestPreParser.addDiagnosticTests(resourceJson, originalMap , lookupJson,  id, npis, localLookupJson)
                                hospitalizationPreParser.addHospitalizations(allEobs, resourceJson, originalMap , lookupJson, id, npis, localLookupJson)
                                imagingStudyPreParser.addImagingStudies(resourceJson, originalMap , lookupJson, id, npis, localLookupJson)
                                medicalEquipmentPreParser.addMedicalEquipment(resourceJson, originalMap , lookupJson, id, npis, localLookupJson)
                                outpatientVisitPreParser.addOutpatientVisit(bundlesJson, originalMap , lookupJson, npis, localLookupJson)
                                homeHealthHospicePreParser.addHomeHealthHospice(resourceJson, originalMap , lookupJson, id, npis, localLookupJson)
                            }
                        }

                        startingIndex++
                    } while (startingIndex <= allEobs.length() - 1)
                }
            }
        }

        // Runs after the loop, so it receives the npis list and maps as filled by every bundle.
        erVisitPreParser.addErVisits(bundlesJson, originalMap, lookupJson, npis, localLookupJson)

        if(api.isVerbose){
            Log.d("verbose", "$TAG npis are now being added to the lookup object")
            Log.d(TAG, "npis are now being added to the lookup object")
        }

        // Throws if lookupJson has no "npis" array. Each collected NPI is appended in order, with
        // no de-duplication here.
        val npiJsonArray = lookupJson.getJSONArray("npis")

        if(npis.size > 0){
            npis.forEach { npi ->
                npiJsonArray.put(npi)
            }
        }

    }

    /**
     * Returns the resource's id string, or null when the id key is absent.
     */
    private fun getId(resourceJson: JSONObject): String? {
        var id: String? = null
        if (resourceJson.has(OutputModelConstants.id)) {
            id = resourceJson.getString(OutputModelConstants.id)
        } else {
            return null
        }
        return id
    }


    companion object {
        val TAG = MedicarePreParser::class.java.simpleName
    }

}
