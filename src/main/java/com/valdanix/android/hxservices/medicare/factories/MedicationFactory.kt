/*
 * Turns one medication line of a claim into a Medication. The server object supplies the id,
 * sequence, type, coding and warnings, plus a decoded view with the display text and deduplication
 * key. The FHIR resource supplies the status, resourceType, the item list and the billable period.
 * create() reads the server object first and matches it to the claim item with the same sequence.
 * It derives a date period from that item or the claim, then asks FhirR2Utils for the provider and
 * organization using the care-service id as the source. A missing required value ends in a null
 * return, and most logging runs only when api.isVerbose() is true.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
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

import org.json.JSONObject

/**
 * Builds a Medication from one FHIR claim resource plus the server's decoded view of it; create()
 * returns null instead of throwing when a required field is absent, except where getJSONArray
 * throws on a missing "item" key.
 */
class MedicationFactory(var api: Api) {
    /**
     * Tag for the second line of each log pair; the first line of each pair goes to the shared
     * "verbose" tag.
     */
    private val TAG = "MedicationFactory"

    /**
     * npis is passed on to FhirR2Utils for the provider and organization lookups. resourceJson is
     * the whole claim with its "item" array. serverObject must carry "sequence" and
     * "decodedObject", or the result is null.
     */
    fun create(
        npis: JSONObject,
        resourceJson: JSONObject,
        serverObject: JSONObject
    ): HealthObject? {

        val utils = FhirR2Utils(api)
        if(api.isVerbose()) {
            Log.d("verbose",TAG+" create()")
            Log.d(TAG, "create()")
        }
        // The id comes from the server object, not the resource. A missing id does not stop the
        // build here; it is logged and rejected only in the final null check.
        val id: String? = if (serverObject.has(OutputModelConstants.id)) {
            serverObject.getString(OutputModelConstants.id)
        } else null
        // Without a "sequence" no claim item can be matched, so nothing is built.
        if(!serverObject.has("sequence")) {

            if(api.isVerbose()) {
                Log.d("verbose",TAG+" no sequence number create() for id=$id")
                Log.d(TAG, "no sequence number aborting create() for id=$id")
            }
            return null
        }
        // A non-numeric "sequence" makes getInt throw JSONException instead of returning null.
        val sequence = serverObject.getInt("sequence")

        if(api.isVerbose()) {
            Log.d(TAG, "--------------START------------------------------------")
            Log.d("verbose",TAG+"id=$id")
            Log.d(TAG, "id=$id")
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose",TAG+" resourceJson=$resourceJson")
            Log.d(TAG, "resourceJson=$resourceJson")
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose",TAG+" serverCodeObject=$serverObject")
            Log.d(TAG, "serverCodeObject=$serverObject")
            Log.d(TAG, "--------------------------------------------------")
        }
        if(!serverObject.has("decodedObject") ) {
            if(api.isVerbose()) {
                Log.d("verbose", "$TAG, decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }
        // Text, shortText, medlineLookup and deduplicationKey are all read from this decoded view,
        // not from the raw resource.
        val decodedJson = serverObject.getJSONObject("decodedObject")
        // warnings is null when the key is absent, but it is a list, possibly empty, when the
        // array is present. So "no warnings sent" and "none usable" stay distinguishable.
        val warnings : MutableList<Warning>? = if(serverObject.has("warnings")) {
            val _warnings = mutableListOf<Warning>()
            val wJsonA = serverObject.getJSONArray("warnings")
            val n = wJsonA.length()
            for(i in 0 until n) {
                val wObj = wJsonA.getJSONObject(i)
                val wCode = if(wObj.has("code")) {
                    wObj.getString("code")
                } else null
                val wText = if(wObj.has("text")) {
                    wObj.getString("text")
                } else null
                val wType = if(wObj.has("type")) {
                    wObj.getString("type")
                } else null
                val wLastUpdated = if(wObj.has("lastUpdated")) {
                    wObj.getString("lastUpdated")
                } else null

                // Each key of "translations" maps to its string value. An empty object yields null
                // rather than an empty Translation.
                val translations = if(wObj.has("translations")) {
                    val wtObj = wObj.getJSONObject("translations")
                    val map = HashMap<String,String>()
                    for(key in wtObj.keys()) {
                        map[key] = wtObj.getString(key)
                    }
                    if(map.size > 0) {
                        Translation(map)
                    } else null
                } else null
                // Entries without "text" are skipped; "code" is optional.
                if(wText != null) {

                    if (api.isVerbose()) {
                        Log.d("verbose", "$TAG creating Warning from $wObj")
                        Log.d("verbose", " creating Warning from $wObj")
                    }
                    _warnings.add(
                        Warning(
                            text = wText!!,
                            code = wCode,
                            type = wType,
                            lastUpdated = wLastUpdated,
                            translation = translations
                        )
                    )
                } else {
                    // Unlike most logging here, this pair runs even when verbose mode is off.
                    Log.d("verbose","$TAG not adding warning, missing one of text, code$wObj")
                    Log.d(TAG, "not adding warning, missing one of text,code, $wObj")
                }
            }
            _warnings
        } else null

        val resStatus = if(resourceJson.has("status")) {
            resourceJson.getString("status")
        } else {

        }

        // getJSONArray throws JSONException if the resource has no "item" array. This is the one
        // lookup here not guarded by has().
        val itemsJ = resourceJson.getJSONArray("item")

        // find the claim item matching this sequence number
        var itemJ : JSONObject? = null
        val n = itemsJ.length()
        // If no item matches, itemJ stays null and the null check below returns null.
        for(i in 0 until n) {
            val candidate = itemsJ.getJSONObject(i)
            // Items without "sequence" are skipped, and the first match wins. For example,
            // sequence 2 over item sequences [1, 2, 2] selects index 1.
            if(candidate.has("sequence") && candidate.getInt("sequence") == sequence) {
                itemJ = candidate
                break
            }
        }

        if(itemJ == null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG not adding medication, missing one of $id")
                Log.d(TAG, " not adding medication, missing one of $id")
            }
            return null
        }
        // "servicedDate":"2019-10-01"
        val period = if(itemJ.has("servicedDate")) {
            val serviceDate = itemJ.getString("servicedDate")
            // A single service date becomes a one-day period whose start and end are the same
            // string.
            DatePeriod(serviceDate, serviceDate)
        } else {
            // Otherwise the claim-wide billablePeriod is used, and a missing side is copied from
            // the other. An object with only "end" gives a period whose start equals that end. An
            // object with neither key yields an empty DatePeriod, not null.
            if (resourceJson.has("billablePeriod")) {
                val billablePeriodJ = resourceJson.getJSONObject("billablePeriod")
                val p =  DatePeriod()
                var hasStart = false
                var hasEnd = false
                if (billablePeriodJ.has("start")) {
                    p.start = billablePeriodJ.getString("start")
                    hasStart = true
                }
                if (billablePeriodJ.has("end")) {
                    p.end = billablePeriodJ.getString("end")
                    hasEnd = true
                }
                if (!hasStart && hasEnd) {
                    p.start = p.end
                }
                if (!hasEnd && hasStart) {
                    p.end = p.start
                }
                p
            } else {
                // With no date source at all, period stays null, and the final check rejects the
                // medication.
                null
            }
        }
        val resourceType = if(resourceJson.has("resourceType")) {
            resourceJson.getString("resourceType")
        } else null

        val typeStr = if(serverObject.has("type")) {
            serverObject.getString("type")
        } else null

        // The source id comes from the configured care service, or is the literal "Unknown" when
        // there is none. It feeds both FhirR2Utils builders below.
        val careSrv = api.medicareApi.getCareService()
        val srcOrganizationId = if(careSrv != null) {
            careSrv.id
        } else {
            "Unknown"
        }

        //keyword "Free text, without markup, summarizing the resource content" : text
        val textStr = if (decodedJson.has("text")) {
            decodedJson.getString("text")
        } else null

        val shortTextStr = if (decodedJson.has("shortText")) {
            decodedJson.getString("shortText")
        } else null

        // medlineLookup is optional, but if present, both "type" and "url" must exist; getString
        // throws otherwise.
        val medlineLookup = if (decodedJson.has("medlineLookup")) {
            val mlJ = decodedJson.getJSONObject("medlineLookup")
            val type = mlJ.getString("type")
            val url = mlJ.getString("url")
            MedlineLookup(type, url)
        } else null

        val statusStr = if(resourceJson.has("status")) {
            resourceJson.getString("status")
        } else null

        var amount: Double? = null
        // "quantity":{"value":15,"unit":"tablets","system":"http://unitsofmeasure.org","code":"tablets"}
        if(itemJ.has("quantity")) {
            val qty = itemJ.getJSONObject("quantity")
            if(qty.has(CommonConstants.value)) {
                amount = qty.getDouble(CommonConstants.value)
            }
        }

        // A "coding" object with none of its three keys still yields a Coding of nulls, and that
        // Coding passes the final null check.
        val coding = if(serverObject.has("coding")) {
            val codingJ = serverObject.getJSONObject("coding")
            val c = if (codingJ.has("code")) {
                codingJ.getString("code")
            } else null
            val sys = if (codingJ.has("system")) {
                codingJ.getString("system")
            } else null
            val disp = if (codingJ.has("display")) {
                codingJ.getString("display")
            } else null
            Coding(system = sys, code = c, display = disp)
        } else null

        val deduplicationKey = if(decodedJson.has("deduplicationKey")) {
            decodedJson.getString("deduplicationKey")
        } else null

        if(api.isVerbose()) {
            Log.d("verbose","$TAG attempting to creating medication")
            Log.d(TAG, " attempting to creating medication")
        }


        // Provider and organization may each be null. They are not among the required values and
        // are passed into the model as returned.
        val perfProvider: Provider? = utils.buildProviderFrom(
            npis,
            serverObject,
            srcOrganizationId
        )

        val organizationInstance: Organization? = utils.createOrganizationFrom(
            npis,
            serverObject,
            srcOrganizationId
        )

        // These per-field logs run regardless of verbose mode, so every missing field is reported,
        // not just the first.
        if(id == null) {
            Log.d("verbose", "$TAG error creating Condition instance id is null")
            Log.d(TAG, " error creating Condition instance id is null")
        }
        if(resourceType == null) {
            Log.d("verbose", "$TAG error creating Condition instance resourceType is null")
            Log.d(TAG, " error creating Condition instance resourceType is null")
        }
        if(period == null) {
            Log.d("verbose", "$TAG error creating Medication instance period is null")
            Log.d(TAG, " error creating Medication instance period is null")
        }
        if(coding == null) {
            Log.d("verbose", "$TAG error creating Medication instance coding is null")
            Log.d(TAG, " error creating Medication instance coding is null")
        }
        if(typeStr == null) {
            Log.d("verbose", "$TAG error creating Medication instance type is null")
            Log.d(TAG, " error creating Medication instance type is null")
        }
        if(srcOrganizationId == null) {
            Log.d("verbose", "$TAG error creating Medication instance sourceId is null")
            Log.d(TAG, " error creating Medication instance sourceId is null")
        }
        if(textStr == null) {
            Log.d("verbose", "$TAG error creating Medication instance text is null")
            Log.d(TAG, " error creating Medication instance text is null")
        }
        if(shortTextStr == null) {
            Log.d("verbose", "$TAG error creating Medication instance shortText is null")
            Log.d(TAG, " error creating Medication instance shortText is null")
        }
        if(deduplicationKey == null) {
            Log.d("verbose", "$TAG error creating Medication instance deduplicationKey is null")
            Log.d(TAG, " error creating Medication instance deduplicationKey is null")
        }
        if(statusStr == null) {
            Log.d("verbose", "$TAG error creating Medication instance status is null")
            Log.d(TAG, " error creating Medication instance status is null")
        }
        // Ten values are required, and any null drops the whole medication. Provider,
        // organization, warnings and medlineLookup remain optional.
        if(id == null || srcOrganizationId == null || period == null || textStr == null
            || resourceType == null || shortTextStr == null ||  coding == null ||
            typeStr == null || statusStr == null || deduplicationKey == null) {
            if(api.isVerbose()) {

                Log.d("verbose",
                    "$TAG error creating medication one of id,sourceId,resourceType,shortText,coding,type,text,status,deduplicationKey is null ")
                Log.d(
                    TAG,
                    " error creating medication one of id,sourceId,resourceType,shortText,coding,type,text,status,deduplicationKey is null "
                )
            }
            return null

        } else {
            // dosageInstructions is always null on this path.
            val outModel = Medication(
                    id = id,
                    sourceId = srcOrganizationId, //sourceId
                    text = textStr,
                    resourceType = resourceType,
                    shortText = shortTextStr,
                    status = statusStr,
                    dosageInstructions = null,
                    period = period,
                    provider = perfProvider,
                    organization = organizationInstance,
                    coding = coding,

                    warnings = warnings,
                    deduplicationKey = deduplicationKey,
                    type = typeStr,
                    medlineLookup = medlineLookup)
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG create() created medication!")
                Log.d(TAG, " create() created medication!")
            }
            return outModel
        }
    }
}
