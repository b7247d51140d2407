/*
 * Fetches a patient's Procedure resources from the UnitedHealthcare API and passes them to the
 * common parser. ProcedureRest holds the shared api, auth and originalMap, and
 * getEntriesAndParseIntoCommonHealthCareObjects checks the granted scope, requests /Procedure for
 * auth.patient, gathers the entries of every returned response into one JSONArray, and then hands
 * that array, originalMap and npiList to UnitedHealthcareParser in a single call.
 */
package com.valdanix.android.hxservices.unitedhealthcare.rest

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.parseLinkEntries
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo
import com.valdanix.android.hxservices.unitedhealthcare.parsers.UnitedHealthcareParser
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

class ProcedureRest(val api: Api, val clientInfo: UnitedHealthcareClientInfo?, val auth: UnitedHealthcareAuth, val originalMap: MutableMap<String, JSONObject>) {

    fun getEntriesAndParseIntoCommonHealthCareObjects(npiList: MutableList<NpiObj>) {
        val params: Map<String, String> = HashMap()

        (params as HashMap).put("patient", auth.patient!!)
        // A null scope is not checked, so loading goes ahead; only a non-null scope that lacks the
        // word "procedure", compared in lower case, stops it before any request is made.
        val scope = auth.scope
        if (scope != null) {
            if (scope.lowercase(Locale.getDefault()).indexOf("procedure") == -1) {
                if (api.isVerbose) {
                    Log.d(TAG, " skipping loading procedures due to failure of scope")
                    Log.d(TAG, "$TAG skipping loading procedures due to failure of scope")
                }
                return
            }
        }
        // The call can yield several responses, and the entries from all of them are appended in
        // order to one array.
        val responses = api.unitedHealthcareApi.get("/Procedure", auth, params)
        val entries = JSONArray()
        for (response in responses) {
            // A response with status code -23 is skipped and contributes no entries.
            if (response.statusCode == -23) {
                if (api.isVerbose) {
                    Log.d(TAG, " skipping procedure due to failure of scope")
                    Log.d(TAG, "$TAG skipping procedure due to failure of scope")
                }
                continue
            }
            val linkEntries = response.parseLinkEntries(api)
            if (api.isVerbose) {
                Log.d("verbose", "Procedure entries.size=" + linkEntries.entries.length())
                Log.d(TAG, "Procedure entries.size=" + linkEntries.entries.length())
            }
            for (i in 0 until linkEntries.entries.length()) {
                entries.put(linkEntries.entries.getJSONObject(i))
            }
        }
        // The parser is called even when no entries were gathered, for example when every response
        // was skipped.
        UnitedHealthcareParser(api).parseEntriesIntoCommonHealthCareObjects(auth, entries, originalMap, npiList)
    }

    companion object {

        val TAG = ProcedureRest::class.java.simpleName
    }

}
