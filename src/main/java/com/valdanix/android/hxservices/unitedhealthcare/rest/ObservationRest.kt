/*
 * Loads every Observation entry for auth.patient into one array and parses it in a single call. It
 * first checks the granted scope: when auth.scope is present and does not contain the word
 * observation, it returns without making a request. A null scope does not block loading, and
 * responses with status -23 are skipped.
 */
package com.valdanix.android.hxservices.unitedhealthcare.rest

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.parseLinkEntries
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo
import com.valdanix.android.hxservices.unitedhealthcare.parsers.UnitedHealthcareParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Loads the Observation resources of auth.patient, unless the granted scope leaves them out.
 */
class ObservationRest(val api: Api, val clientInfo: UnitedHealthcareClientInfo?, val auth: UnitedHealthcareAuth, val originalMap: MutableMap<String, JSONObject>) {

    companion object {
        val TAG = ObservationRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(providerList: MutableList<NpiObj>) {
        val params = HashMap<String, String>()
        // Evaluated before the scope check, so a null auth.patient throws even when observations
        // would have been skipped.
        params["patient"] = auth.patient!!
        val scope = auth.scope
        // Case-insensitive substring test. A scope of "patient/Observation.read" matches. A scope
        // of only "patient/Immunization.read" makes indexOf return -1 and ends the load.
        if (scope != null && scope.lowercase(Locale.getDefault()).indexOf("observation") == -1) {
            if (api.isVerbose) Log.d(TAG, "$TAG skipping loading observations due to failure of scope")
            // Returning here leaves providerList and originalMap untouched.
            return
        }
        val entries = JSONArray()
        for (response in api.unitedHealthcareApi.get("/Observation", auth, params)) {
            if (response.statusCode == -23) {
                if (api.isVerbose) Log.d(TAG, "$TAG skipping observation due to failure of scope")
                continue
            }
            val linkEntries = response.parseLinkEntries(api)
            for (i in 0 until linkEntries.entries.length()) {
                entries.put(linkEntries.entries.getJSONObject(i))
            }
        }
        // Called even when every response was skipped, in which case it gets an empty array.
        UnitedHealthcareParser(api).parseEntriesIntoCommonHealthCareObjects(auth, entries, originalMap, providerList)
    }
}
