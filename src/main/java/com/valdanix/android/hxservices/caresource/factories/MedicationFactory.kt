/*
 * Builds a Medication health object from a FHIR-style JSON resource (obj) and a server code object
 * whose "decodedObject" holds display text, warnings, a Medline lookup and a deduplication key.
 * create first gathers warnings and plain fields. It then finds the item in obj whose
 * productOrService coding matches the server coding code, takes that item's servicedPeriod, builds
 * an optional facility Organization and asks api.epicApi for dosage instructions. Only after all
 * of that does it check the required fields, returning null on the first one that is missing.
 * Absent keys become nulls, but a key holding the wrong JSON type still throws JSONException out
 * of create.
 */
package com.valdanix.android.hxservices.caresource.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * The only state is api, which supplies the verbose flag, the care service used as sourceId, and
 * the dosage lookup, so one instance can build any number of medications.
 */
class MedicationFactory(var api: Api) {
    private val TAG = "MedicationFactory"

    /**
     * Returns null instead of throwing when decodedObject, the matching item or any required field
     * is missing; the caller gets no reason unless api.isVerbose is on.
     */
    fun create(obj: JSONObject, serverCodeObject: JSONObject):HealthObject?{
        if(api.isVerbose) {
            Log.d("verbose", "$TAG building medication")
            Log.d(TAG, "building medication")
        }

        // id is read here but not checked until after parsing and the dosage lookup, so a resource
        // without an id still goes through all that work before being rejected.
        val id = if(obj.has("id")) obj.getString("id") else null
        if(!serverCodeObject.has("decodedObject")){
            if(api.isVerbose) {
                Log.d("verbose","$TAG, decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }
        val decodedObject = serverCodeObject.getJSONObject("decodedObject")
        // warnings stays null when decodedObject has no "warnings" key, but becomes an empty list
        // when the key exists and every entry is skipped, so callers can tell the two cases apart.
        var warnings:List<Warning>? = null
        if(decodedObject.has("warnings")) {
            warnings = arrayListOf()
            val warningsArray =  decodedObject.getJSONArray("warnings")
            for (i in 0 until warningsArray.length()) {
                val jsonObj = warningsArray.getJSONObject(i)
                val code =  if(jsonObj.has("code")) jsonObj.getString("code") else null
                val text = if(jsonObj.has("text")) jsonObj.getString("text") else null
                val warningType = if(jsonObj.has("type")) jsonObj.getString("type") else null
                val lastUpdated =  if(jsonObj.has("lastUpdated")) jsonObj.getString("lastUpdated") else null
                // Copies every key of the translations object into a map; an empty translations
                // object gives a null Translation, not an empty one.
                val translation = if (jsonObj.has("translations")){
                    val translationObj = jsonObj.getJSONObject("translations")
                    val dict = HashMap<String,String>()
                    val keys = translationObj.keys()
                    while(keys.hasNext()) {
                        val key = keys.next()
                        val value = translationObj.getString(key)
                        dict[key] = value
                    }
                    if(dict.size > 0)
                        Translation(dict)
                    else null
                } else null

                // A warning is kept only with both text and code; type, lastUpdated and
                // translation may be null. For example, {"code":"W1","type":"x"} is skipped
                // because text is missing.
                if(text == null || code == null) {
                    if(api.isVerbose){
                        Log.d("verbose", "not adding warning, missing one of text, code" + jsonObj)
                        Log.d(TAG, "not adding warning, missing one of text,code, $jsonObj")
                    }
                    continue
                }
                if(api.isVerbose) {
                    Log.d("verbose", "$TAG creating Warning from $jsonObj")
                    Log.d("verbose", " creating Warning from $jsonObj")
                }
                warnings.add(Warning(text = text, code = code,type =  warningType, lastUpdated = lastUpdated, translation = translation))
            }
        }

        val status = if(obj.has("status")) obj.getString("status") else null
        val resourceType = if(obj.has("resourceType")) obj.getString("resourceType") else null

        val careService = api.careSourceApi.careService
        // "Unknown" becomes the sourceId of both the medication and any facility when no care
        // service is set on careSourceApi.
        val careServiceId = if (careService != null) careService.id else "Unknown"

        val text =  if(decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText =  if(decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        // Once medlineLookup is present, both "type" and "url" are read with getString, which
        // throws if either key is missing.
        val medlineLookup = if(decodedObject.has("medlineLookup")) {
            val jsonObj = decodedObject.getJSONObject("medlineLookup")
             MedlineLookup(jsonObj.getString("type"), jsonObj.getString("url"))
        } else null

        val deduplicationKey = if(decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null

        val type = if(serverCodeObject.has("type")) serverCodeObject.getString("type") else null

        var coding:Coding? = null
        var matchingItem:JSONObject? = null
        // Without a "coding" key on the server object, coding and matchingItem stay null and
        // create returns null at the matching check below.
        if(serverCodeObject.has("coding")) {
            Log.d("verbose","checking coding")
            val codingJsonObj = serverCodeObject.getJSONObject("coding")
            val code = if(codingJsonObj.has("code")) codingJsonObj.getString("code") else null
            Log.d("verbose","checking system")
            val system = if(codingJsonObj.has("system")) codingJsonObj.getString("system") else null
            Log.d("verbose","checking display")
            val display = if(codingJsonObj.has("display")) codingJsonObj.getString("display") else null
            Log.d("verbose","creating coding object")
            // The Coding is built even when its code is null; in that case itemCode == code never
            // holds for a string itemCode, so no item matches.
            coding = Coding(system =  system,code = code,display = display)

            // No loop breaks on a match, so the last matching item wins: if items 0 and 2 both
            // carry code "X", item 2 is used.
            if (obj.has("item")) {
                val items = obj.getJSONArray("item") //deserialized fhir
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    if (item.has("productOrService")) {
                        val productOrService = item.getJSONObject("productOrService")
                        if (productOrService.has("coding")) {
                            val productOrServiceCoding = productOrService.getJSONArray("coding")
                            for (ii in 0 until productOrServiceCoding.length()) {
                                val itemCoding = productOrServiceCoding.getJSONObject(ii)
                                if (itemCoding.has("code")) {
                                    val itemCode = itemCoding.getString("code")
                                    if (itemCode == code) {
                                        matchingItem = item
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        // Returning here also covers a missing server coding, because matchingItem can only be set
        // inside the coding branch.
        if (matchingItem == null) return null //TODO how is it possible no matching item exists?

        var period:DatePeriod? = null
        // The period comes only from the matched item. A missing start or end defaults to the
        // fixed string "1930-01-01" without trimDateStr, and a missing servicedPeriod leaves
        // period null, which is rejected further down.
        if(matchingItem.has("servicedPeriod")) {
            val servicedPeriod = matchingItem.getJSONObject("servicedPeriod")
            val start = if(servicedPeriod.has("start")) servicedPeriod.getString("start").trimDateStr() else "1930-01-01"
            val end = if(servicedPeriod.has("end")) servicedPeriod.getString("end").trimDateStr() else "1930-01-01"
            period = DatePeriod(start,end)
        }

        var facility:Organization? = null //TODO this doesn't look right
        // Integer.parseInt throws NumberFormatException when "sequence" is present but not a
        // decimal integer, so a malformed sequence aborts create even though a facility is
        // optional.
        if (obj.has("facility")) {
            val facilityDisplayJsonObj = obj.getJSONObject("facility")
            val sequence = if (facilityDisplayJsonObj.has("sequence")) Integer.parseInt(
                facilityDisplayJsonObj.getString("sequence")
            ) else null
            // roleDisplay is read only when the key is present, otherwise it stays null.
            val roleDisplay = if (facilityDisplayJsonObj.has("roleDisplay")) facilityDisplayJsonObj.getString(
                "roleDisplay"
            ) else null
            val roleCode = if (facilityDisplayJsonObj.has("roleCode")) facilityDisplayJsonObj.getString(
                "roleCode"
            ) else null

            // This coding shadows the outer one and only feeds the facility; the medication's
            // coding is still the server coding built above.
            var coding: Coding? = null
            if (facilityDisplayJsonObj.has("coding")) {
                val codingObj = facilityDisplayJsonObj.getJSONObject("coding")
                if (codingObj.has("system")) {
                    val system = codingObj.getString("system")
                    val code = if (codingObj.has("code")) codingObj.getString("code") else null
                    val display =
                        if (codingObj.has("display")) codingObj.getString("display") else null
                    // A facility needs system, code and display: display becomes businessName and
                    // code becomes the organization id. With system but no display, facility stays
                    // null.
                    coding = Coding(system = system, code = code, display = display)
                    val code1 = coding.code
                    val display1 = coding.display
                    if (code1 != null && display1 != null) {
                        facility = Organization(type = OutputModelConstants.organization,businessName =  display1,
                                sourceId = careServiceId, id = code1)
                    }
                }
            }
        }

        // Dosage instructions are fetched from the whole resource before the required-field
        // checks, so this call also runs for resources that are rejected afterwards.
        val emrDosageInstructions = api.epicApi.getEmrDosageIntructions(obj)

        if(api.isVerbose) {
            Log.d("verbose", "$TAG creating medication from$obj")
            Log.d(TAG, "creating medication from$obj")
        }
        // Required fields are checked in a fixed order: id, text, shortText, coding, type, period,
        // status, deduplicationKey, resourceType. The first null returns, and its verbose log
        // names only that field.
        if(id == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG id is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }
        if(text == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG text is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }

        if(shortText == null) {
            if(api.isVerbose) {
                Log.d("verbose","$TAG shortText is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }
        Log.d("verbose","checking coding")
        if(coding == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG the coding is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }
        if(type == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG type is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }
        if(period == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG period is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }

        if(status == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG status is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }
        if(deduplicationKey == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG deduplicationKey is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }
        if(resourceType == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG resourceType is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }
        // provider is always null for medications built here.
        val medication = Medication(id = id,
                sourceId = careServiceId,
                text = text,
                resourceType = resourceType,
                shortText = shortText,
                status = status,
                dosageInstructions = emrDosageInstructions,
                period = period,
                provider = null,
                organization = facility,
                coding = coding,
                warnings = warnings,
                deduplicationKey = deduplicationKey,
                type = type,
                medlineLookup = medlineLookup)

        // Reached only when every required field is present; warnings, medlineLookup, facility and
        // dosage instructions may still be null.
        if(api.isVerbose) {
            Log.d("verbose", "$TAG create() created medication!")
            Log.d(TAG, " create() created medication!")
        }
        if(api.isVerbose) {
            Log.d("verbose", "created condition")
            Log.d(TAG, "created condition")
        }
        // The Medication is returned as a HealthObject, so callers must cast to read
        // medication-specific fields.
        return medication
    }
}
