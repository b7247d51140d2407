/*
 * Builds a Medication health object from two JSON inputs: a claim-like object `obj` with status,
 * resourceType, facility and provider NPIs and an item array, and a server code object with id,
 * type, coding and a decodedObject that holds text, shortText, warnings, a medline lookup and a
 * deduplication key. Facility and provider NPIs are matched against the supplied provider list and
 * turned into an Organization and a Provider. The coding code and the sequence number found after
 * "_seq_" in the id pick one item, whose servicedDate becomes a one-day period. If a required
 * value is missing, create returns null rather than a partial Medication.
 */
package com.valdanix.android.hxservices.unitedhealthcare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.ibb.api.OrganizationFactory
import com.valdanix.ibb.database.NpiProvider

import org.json.JSONObject

/**
 * Holds no state besides the Api, which supplies the verbose flag, the source id and the dosage
 * instruction lookup.
 */
class MedicationFactory(var api: Api) {

    /**
     * Prefix for the debug log lines below.
     */
    private val TAG = MedicationFactory::class.java.simpleName

    /**
     * Returns null when decodedObject, a matching item or any required field is missing; otherwise
     * returns a fully built Medication.
     */
    fun create(obj: JSONObject, serverCodeObject: JSONObject, providerList: List<NpiProvider>, careService: CareService): HealthObject? {

        if(api.isVerbose) {
            Log.d("verbose", "$TAG building medication")
            Log.d(TAG, "building medication")
        }

        // The id is null when absent, but that is only rejected after the item lookup, which also
        // uses the id.
        val id = serverCodeObject.let { if(serverCodeObject.has("id")) serverCodeObject.getString("id") else null }

        // Every text field and every warning is read from decodedObject, so it is checked before
        // any other work is done.
        if (!serverCodeObject.has("decodedObject")) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG, decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }

        val obj1 = serverCodeObject.getJSONObject("decodedObject")

        var organization: Organization? = null
        // contains and indexOf compare against an NpiProvider built from the NPI string alone, so
        // they depend on NpiProvider equality; the first matching entry in the list is used.
        if(obj.has("facility_npi")) {
            obj.optString("facility_npi")?.let {
                if (providerList.contains(NpiProvider(it))) {
                    val organization_provider = providerList[providerList.indexOf(NpiProvider(it))]
                    organization = OrganizationFactory().create(organization_provider, careService)
                }
            }
        }

        var provider: Provider? = null
        if(obj.has("provider_npi")) {
            obj.optString("provider_npi")?.let {
                if (providerList.contains(NpiProvider(it))) {
                    val provider_provider = providerList[providerList.indexOf(NpiProvider(it))]
                    // Providers are built with the ProviderFactory from the humana package, which
                    // takes the api, while organizations are built with OrganizationFactory.
                    provider = com.valdanix.android.hxservices.humana.factories.ProviderFactory(api).create(provider_provider, careService)
                }
            }
        }

        // Stays null when decodedObject has no warnings key; it becomes an empty list when the key
        // exists but no entry has text.
        var warnings : MutableList<Warning>? = null
        if(obj1.has("warnings")) {
            val warningsArray = obj1.getJSONArray("warnings")
            warnings = mutableListOf()
            for (i in 0 until warningsArray.length()) {
                val obj2 = warningsArray.getJSONObject(i)
                val code = obj2.let { if(obj2.has("code")) obj2.getString("code") else null }
                val text = obj2.let { if(obj2.has("text")) obj2.getString("text") else null }
                val type = obj2.let { if(obj2.has("type")) obj2.getString("type") else null }
                val lastUpdated  = obj2.let { if(obj2.has("lastUpdated")) obj2.getString("lastUpdated") else null }

                var translations: Translation? = null
                if(obj2.has("translations")) {
                    val translationsObj = obj2.getJSONObject("translations")

                    // Each translation value is read with getString, so a value that is an object
                    // or array is stored as its string form.
                    val map = HashMap<String, String>()
                    translationsObj.keys().forEach {
                        val value = translationsObj.getString(it)
                        map[it] = value
                    }

                    // An empty translations object leaves translations null instead of creating an
                    // empty Translation.
                    if(map.size > 0) {
                        translations = Translation(map)
                    }

                }

                // A warning needs text; its code is optional.
                if(text != null) {
                    if(api.isVerbose) {
                        Log.d("verbose", "$TAG creating Warning from $obj2")
                        Log.d("verbose", " creating Warning from $obj2")
                    }
                    warnings.add(Warning(text!!, code, type, lastUpdated, translations))
                } else {
                    // This log line is written even when verbose is off.
                    Log.d("verbose", "not adding warning, missing one of text, code" + obj2)
                    Log.d(TAG, "not adding warning, missing one of text,code, " + obj2)
                }
            }
        }

        val status = obj.let { if(obj.has("status")) obj.getString("status") else null }
        val resourceType = obj.let { if(obj.has("resourceType")) obj.getString("resourceType") else null }
        // The source id comes from the api's own care service, not the careService argument, and
        // falls back to "Unknown".
        val sourceId = api.unitedHealthcareApi.careService?.let { it.id } ?: "Unknown"

        val text = obj1.let { if(obj1.has("text")) obj1.getString("text") else null }
        val shortText = obj1.let { if(obj1.has("shortText")) obj1.getString("shortText") else null }

        var medLineLookup: MedlineLookup? = null
        // getString throws when type or url is missing, so a medlineLookup without both makes the
        // whole call throw.
        if(obj1.has("medlineLookup")) {
            val medlineLookup = obj1.getJSONObject("medlineLookup")
            val type = medlineLookup.getString("type")
            val url = medlineLookup.getString("url")

            medLineLookup = MedlineLookup(type, url)
        }


        val deduplicationKey = obj1.let { if(obj1.has("deduplicationKey")) obj1.getString("deduplicationKey") else null }

        val serverObjectType = serverCodeObject.let { if(serverCodeObject.has("type")) serverCodeObject.getString("type") else null }

        var codingObject: Coding? = null
        // itemBlock is null unless the server object has coding and the claim has an item whose
        // sequence and product code both match.
        val itemBlock = if(serverCodeObject.has("coding")) {
            Log.d("verbose", "checking coding")
            val  codingObj = serverCodeObject.getJSONObject("coding")
            val code = codingObj.let {
                if (codingObj.has("code")) codingObj.getString("code") else null
            }
            Log.d("verbose", "checking system")

            val system = codingObj.let {
                if (codingObj.has("system")) codingObj.getString("system") else null
            }
            Log.d("verbose", "checking display")

            val display = codingObj.let {
                if (codingObj.has("display")) codingObj.getString("display") else null
            }
            Log.d("verbose", "creating coding object")
            codingObject = Coding(
                system,
                code,
                display
            )

            // the item sequence number follows "_seq_" in the id
            var refNumber: String? = null
            // For example, the id "abc_seq_3" gives refNumber "3"; a null id gives null, and that
            // never equals a sequence string, so no item matches.
            refNumber = id?.let {
                val seqFetch = "_seq_"
                val index = it.indexOf(seqFetch)
                if(index == -1) {
                    // let is inline, so this return ends create itself with null when the id has
                    // no "_seq_".
                    return null
                }
                it.substring(index + seqFetch.length)
            }

            if(obj.has("item")) {
                val itemObjs = obj.getJSONArray("item")
                var itemBlockTmp: JSONObject? = null
                for (i in 0 until itemObjs.length()) {
                    val item = itemObjs.getJSONObject(i)

                    if (item.has("sequence") && item.getString("sequence") == refNumber && item.has("productOrService")) {
                        // only the first item with the matching sequence is checked
                        val productObj = item.getJSONObject("productOrService")
                        if (productObj.has("coding")) {
                            val codingObject = productObj.getJSONArray("coding")
                            for (i1 in 0 until codingObject.length()) {
                                val coding2 = codingObject.getJSONObject(i1)
                                if (coding2.has("code")) {
                                    // A null code from the server coding never matches, so the
                                    // item is not picked.
                                    if (coding2.getString("code").equals(code)) {
                                        itemBlockTmp = item
                                        break
                                    }
                                }
                            }
                        }

                        break
                    }
                }
                itemBlockTmp
            } else {
                null
            }

        } else {
            null
        }

        // A missing item ends the call before any of the required-field checks below.
        if(itemBlock == null) {
            return null
        }

        // The serviced date is trimmed and used as both the start and the end of the period; with
        // no servicedDate the period stays null and is rejected later.
        val period = itemBlock?.let {
            var period: DatePeriod? = null
            if(itemBlock!!.has("servicedDate")) {
                val servicedDate  = itemBlock!!.getString("servicedDate")
                val serviceDate = servicedDate.trimDateStr()
                period = DatePeriod(serviceDate, serviceDate)
            }
            period
        }

        // Dosage instructions are read from the raw claim object through the epic api, and this
        // runs before the id and text checks.
        val emrDosageInstructions = api.epicApi.getEmrDosageIntructions(obj)

        if(api.isVerbose) {
            Log.d("verbose", "$TAG creating medication from$obj")
            Log.d(TAG, "creating medication from$obj")
        }

        // Required values are checked one at a time in a fixed order, so only the first missing
        // one is logged before returning null.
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
                Log.d("verbose", "$TAG shortText is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }

        Log.d("verbose", "checking coding")
        if(codingObject == null) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG the coding is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        }

        if(serverObjectType == null) {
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

        // The arguments are passed by position, so their order must match the Medication
        // constructor; period and codingObject were checked above, which makes the !! calls hold.
        val medication = Medication(
            id, sourceId, text, resourceType, shortText, status, emrDosageInstructions, period!!, provider, organization, codingObject!!, warnings, deduplicationKey, serverObjectType, medLineLookup
        )


        if(api.isVerbose) {
            Log.d("verbose", "$TAG create() created medication!")
            Log.d(TAG, " create() created medication!")
        }

        if(api.isVerbose) {
            Log.d("verbose", "created condition")
            Log.d(TAG, "created condition")
        }

        return medication
    }
}
