/*
 * Loads the ExplanationOfBenefit search for the patient id passed in, not auth.patient. Claims are
 * split by the first coding code of resource.type: "pharmacy" claims go to parseMedications and
 * all others to the general entry parser. Before either parser runs, the NPIs of every resource
 * are merged into the caller's providerList, so both parsers see the full set. A response with
 * status -23 is skipped, and the load goes on with the rest.
 */
package com.valdanix.android.hxservices.unitedhealthcare.rest

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.parseLinkEntries
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo
import com.valdanix.android.hxservices.unitedhealthcare.parsers.UnitedHealthcareParser
import com.valdanix.android.hxservices.unitedhealthcare.parsers.UnitedUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Loads the patient's ExplanationOfBenefit claims. Their care teams and facilities go into
 * providerList; diagnoses, and the drug lines of pharmacy claims, are parsed into health objects.
 */
class EobRest(val api: Api, val clientInfo: UnitedHealthcareClientInfo?, val auth: UnitedHealthcareAuth, val originalMap: MutableMap<String, JSONObject>) {

    companion object {
        val TAG = EobRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(careService: CareService, patient: String, providerList: MutableList<NpiObj>) {
        val params = HashMap<String, String>()
        params["patient"] = patient
        val utils = UnitedUtils()
        val entries = JSONArray()
        val pharmacyClaims = JSONArray()
        for (response in api.unitedHealthcareApi.get("/ExplanationOfBenefit", auth, params)) {
            if (response.statusCode == -23) {
                if (api.isVerbose) Log.d(TAG, "$TAG skipping eob due to failure of scope")
                continue
            }
            val linkEntries = response.parseLinkEntries(api)
            for (i in 0 until linkEntries.entries.length()) {
                val entry = linkEntries.entries.getJSONObject(i)
                // NPIs are collected from every claim, pharmacy or not; addNpis leaves out any
                // already in the list.
                entry.optJSONObject("resource")?.let { utils.addNpis(providerList, it) }
                // A resource with no type, no coding or an empty coding array yields null here, so
                // it is treated as a non-pharmacy claim.
                val claimType = entry.optJSONObject("resource")?.optJSONObject("type")?.optJSONArray("coding")?.optJSONObject(0)?.optString("code")
                if (claimType == "pharmacy") pharmacyClaims.put(entry) else entries.put(entry)
            }
        }
        // The logged count leaves out pharmacy claims.
        if (api.isVerbose) Log.d(TAG, "$TAG ${entries.length()} claims from care service ${careService.id}")
        UnitedHealthcareParser(api).parseEntriesIntoCommonHealthCareObjects(auth, entries, originalMap, providerList)
        // Runs after the general parse, with the same providerList and originalMap.
        UnitedHealthcareParser(api).parseMedications(auth, pharmacyClaims, originalMap, providerList)
    }
}
