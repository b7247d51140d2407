/*
 * Builds a Medication health object from two JSON inputs: a resource object carrying id, status,
 * resourceType, dates and facility data, and a server code object. The server code object's
 * decodedObject supplies text, warnings, lookup and deduplication data, while its own keys supply
 * type and coding. A single method reads both inputs in turn, asks the shared Api's epicApi for
 * the provider and dosage, and takes the care service id from its vaApi. Required values are
 * gathered first and checked only at the end, so a missing one yields null, while malformed nested
 * data such as a lookup without type or url throws JSONException.
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state besides api, so one instance can build any number of medications; create reads
 * isVerbose, vaApi and epicApi from it on every call.
 */
class MedicationStatementFactory(var api: Api) {
    private val TAG = "MedicationStatementFactory"

    /**
     * Returns null when decodedObject is absent or when any required field is missing. The final
     * checks run in a fixed order (id, text, shortText, coding, type, period, status,
     * deduplicationKey, resourceType), and the first missing value decides the log message.
     */
    @Throws(JSONException::class)
    fun create(obj: JSONObject, serverCodeObject: JSONObject): HealthObject? {

        if (api.isVerbose) {Log.d("verbose", "$TAG building medication"); Log.d(TAG, "building medication")}
        // Stays null when decodedObject has no warnings key, and becomes an empty list when the
        // key exists but no entry has text, so the result can carry either case.
        var warnings: MutableList<Warning>? = null
        var effectiveDateTimePeriod: DatePeriod? = null
        var id: String? = null
        // id is read here but only enforced at the end, after provider, organization and dosage
        // have already been built.
        if (obj.has("id")){
            id = obj.getString("id")
        }
        // This is the only required input that aborts immediately, before any other field is read.
        if (!serverCodeObject.has("decodedObject")){
            if (api.isVerbose) {Log.d("verbose", "$TAG, decodedObject missing in serverObject"); Log.d(TAG, "create() decodedObject missing in serverObject")}
            return null
        }

        // serverCodeObject
        val decodedObject = serverCodeObject.getJSONObject("decodedObject")

        if (decodedObject.has("warnings")) {
            warnings = mutableListOf<Warning>()
            val warningJsonArray = decodedObject.getJSONArray("warnings")
            val count = warningJsonArray.length()
            // Each entry must be an object; getJSONObject throws JSONException for any other
            // element, and that exception escapes create.
            for (i in 0 until count){
                val warningJson = warningJsonArray.getJSONObject(i)
                var wCode: String? = null
                var wText: String? = null
                var wType: String? = null
                var wLastUpdated: String? = null
                var wTranslation: Translation? = null
                if (warningJson.has("code")){
                    wCode = warningJson.getString("code")
                }
                if (warningJson.has("text")){
                    wText = warningJson.getString("text")
                }
                if (warningJson.has("type")){
                    wType = warningJson.getString("type")
                }
                if (warningJson.has("lastUpdated")){
                    wLastUpdated = warningJson.getString("lastUpdated")
                }
                if (warningJson.has("translations")){
                    val translationsObject = warningJson.getJSONObject("translations")
                    var translationsDict: MutableMap<String, String> = mutableMapOf<String,String>()

                    val iter : Iterator<String> = translationsObject.keys()
                    while (iter.hasNext()){
                        val key = iter.next()
                        translationsDict.put(key, translationsObject.getString(key))
                    }
                    // An empty translations object leaves wTranslation null instead of wrapping an
                    // empty map.
                    if (translationsDict.size > 0){
                        wTranslation = Translation(translationsDict)
                    }
                }

                // Text is always required; code is optional, so a warning without code is still
                // added.
                if (wText != null) {
                    if (api.isVerbose) {
                        Log.d("verbose", "$TAG creating Warning from $warningJson")
                        Log.d("verbose", " creating Warning from $warningJson")
                    }
                    // wText is known non-null here because the condition above requires it.
                    warnings.add(Warning(text = wText!!, code = wCode, type = wType, lastUpdated = wLastUpdated, translation = wTranslation))
                } else {
                    Log.d("verbose", "not adding warning, missing one of text, code$warningJson")
                    Log.d(TAG, "not adding warning, missing one of text,code, $warningJson")
                }
            }
        }

        // text and short text
        val text = if (decodedObject.has("text")){decodedObject.getString("text")} else {null}
        val shortText = if (decodedObject.has("shortText")) {decodedObject.getString("shortText")} else {null}

        // Optional: an absent medlineLookup leaves this null and does not block the Medication.
        var mLookup: MedlineLookup? = null
        if (decodedObject.has("medlineLookup")){
            val medlineLookup = decodedObject.getJSONObject("medlineLookup")
            // Both type and url are read with getString, so a medlineLookup lacking either one
            // throws JSONException instead of leaving mLookup null.
            val medLookupType = medlineLookup.getString("type")
            val medLookUrl = medlineLookup.getString("url")
            mLookup = MedlineLookup(type = medLookupType, url = medLookUrl)
        }

        // deduplication key
        val deduplicationKey = if (decodedObject.has("deduplicationKey")){decodedObject.getString("deduplicationKey")} else {null}

        // server code object
        val type = if (serverCodeObject.has("type")){serverCodeObject.getString("type")} else {null}
        var coding: com.valdanix.android.hxservices.public_models.fhirr2.Coding? = null

        // A coding key alone is enough: the Coding is built even when code, system and display are
        // all absent, and a non-null coding then passes the final check.
        if (serverCodeObject.has("coding")){
            Log.d("verbose","checking coding")
            val codingObject = serverCodeObject.getJSONObject("coding")
            var code: String? = null
            var system: String? = null
            var display: String? = null

            Log.d("verbose","checking system")
            if (codingObject.has("code")){
                code = codingObject.getString("code")
            }
            Log.d("verbose","checking display")
            if (codingObject.has("system")){
                system = codingObject.getString("system")
            }

            if (codingObject.has("display")){
                display = codingObject.getString("display")
            }
            Log.d("verbose","creating coding object")
            coding = com.valdanix.android.hxservices.public_models.fhirr2.Coding(system, code, display)
        }

        val status = if (obj.has("status")){obj.getString("status")} else {null}

        // resource type
        val resourceType = if (obj.has("resourceType")){obj.getString("resourceType")} else {null}

        // period or single date
        if (obj.has("effectiveDateTime")){
            val edt = obj.getString("effectiveDateTime")
            val newEDT = edt.trimDateStr()
            effectiveDateTimePeriod = DatePeriod()
            effectiveDateTimePeriod.start = newEDT
            effectiveDateTimePeriod.end = newEDT
        }
        // This runs after effectiveDateTime and replaces its period, so dateAsserted wins when
        // both exist; for example, effectiveDateTime A and dateAsserted B give start = end = B
        // trimmed.
        if (obj.has("dateAsserted")){
            val dAA = obj.getString("dateAsserted")
            val dAAA = dAA.trimDateStr()
            effectiveDateTimePeriod = DatePeriod()
            effectiveDateTimePeriod.start = dAAA
            effectiveDateTimePeriod.end = dAAA
        }

        val careService = api.vaApi.careService
        // Falls back to the literal Unknown when no care service is set; the same value goes into
        // the Medication and into any Organization sourceId.
        var careServiceId = "Unknown"
        if (careService != null){
             careServiceId = careService.id
        }

        // provider
        var provider: Provider? = api.epicApi.getEmrProvider(obj, careServiceId)

        var organization: Organization? = null

        if (obj.has("facility")){
            val facilityObject = obj.getJSONObject("facility")
            var sequence: Int? = null
            var roleDisplay: String? = null
            var roleCode: String? = null

            if (facilityObject.has("sequence")){
                // toInt throws NumberFormatException for a non-numeric sequence, which is not the
                // JSONException declared on create.
                sequence = facilityObject.getString("sequence").toInt()
            }

            // roleDisplay may be absent even when roleCode is present; it then stays null.
            if (facilityObject.has("roleCode")){
                roleDisplay = facilityObject.optString("roleDisplay", null)
                roleCode = facilityObject.getString("roleCode")
            }

            val codingObj: Coding? = Coding()

            // Organization needs system, code and display all present. Without system the inner
            // checks never run, so for example a coding with only code and display leaves
            // organization null.
            if (facilityObject.has("coding")){
                val coding = facilityObject.getJSONObject("coding")
                if (coding.has("system")) {
                    codingObj?.system = coding.getString("system")
                    if (coding.has("code")) {
                        codingObj?.code = coding.getString("code")
                    }
                    if (coding.has("display")) {
                        codingObj?.display = coding.getString("display")

                        // This local coding shadows the outer server Coding only inside this
                        // block; the value passed to Medication is still the one built from
                        // serverCodeObject.
                        val coding = codingObj?.code
                        val display = codingObj?.display
                        // Organization is built only when both code and display are present; its
                        // id is the coding code and its businessName the display.
                        organization =
                        if (coding != null && display != null
                        ) {
                            Organization(OutputModelConstants.organization,
                                businessName = codingObj!!.display!!,
                                id = coding,
                                sourceId = careServiceId)
                        } else {
                            null
                        }
                    }
                }
            }
        }
        // Dosage is fetched from epicApi whether or not the later checks pass.
        var dosageInstructionsArray = api.epicApi.getEmrDosage(obj)

        if (api.isVerbose) {Log.d("verbose", "$TAG creating medication from$obj"); Log.d(TAG, "creating medication from$obj")}

        // Each branch returns null for the first missing value in this order, so later missing
        // values are neither logged nor reported.
        if (id == null ){
            if (api.isVerbose) {Log.d("verbose", "$TAG id is null"); Log.d(TAG, "creating medication from$obj")}
            return null
        } else if (text == null){
            if (api.isVerbose) {Log.d("verbose", "$TAG text is null"); Log.d(TAG, "creating medication from$obj")}
            return null
        } else if ( shortText == null){
            if (api.isVerbose) {Log.d("verbose", "$TAG shortText is null"); Log.d(TAG, "creating medication from$obj")}
            return null
        }
        Log.d("verbose", "checking coding")
        if (coding == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG the coding is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else if ( type == null){
            if (api.isVerbose) {Log.d("verbose", "$TAG type is null"); Log.d(TAG, "creating medication from$obj")}
            return null
        } else if ( effectiveDateTimePeriod == null){
            if (api.isVerbose) {Log.d("verbose", "$TAG period is null"); Log.d(TAG, "creating medication from$obj")}
            return null
        } else if ( status == null){
            if (api.isVerbose) {Log.d("verbose", "$TAG status is null"); Log.d(TAG, "creating medication from$obj")}
            return null
        } else if ( deduplicationKey == null){
            if (api.isVerbose) {Log.d("verbose", "$TAG deduplicationKey is null"); Log.d(TAG, "creating medication from$obj")}
            return null
        } else if ( resourceType == null){
            if (api.isVerbose) {Log.d("verbose", "$TAG resourceType is null"); Log.d(TAG, "creating medication from$obj")}
            return null
        }

        // The earlier null checks let the required values be passed as non-null here. warnings,
        // provider, organization, dosage and mLookup are not checked and may still be null or
        // empty.
        val outputMedication = Medication(id!!, careServiceId, text, resourceType, shortText, status, dosageInstructionsArray, effectiveDateTimePeriod, provider, organization, coding, warnings, deduplicationKey, type, mLookup)
        if (api.isVerbose) {Log.d("verbose", "$TAG create() created medication!"); Log.d(TAG, " create() created medication!")}
        if (api.isVerbose) {Log.d("verbose", "created condition"); Log.d(TAG, "created condition")}
        return outputMedication
    }
}
