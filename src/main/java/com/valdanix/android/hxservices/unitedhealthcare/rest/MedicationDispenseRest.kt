/*
 * Fetches a patient's MedicationRequest resources through the United Healthcare API and parses
 * them together. The one public method checks the granted scope, makes a single get call, merges
 * the entries of every returned response into one JSONArray, and then passes that array to
 * UnitedHealthcareParser. It also passes on auth, originalMap and npiList, all of which the caller
 * supplies.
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
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException

class MedicationDispenseRest
    (val api: Api, val clientInfo: UnitedHealthcareClientInfo?,
     val auth: UnitedHealthcareAuth, val originalMap: MutableMap<String, JSONObject>) {

    companion object {
        val TAG = MedicationDispenseRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(npiList: MutableList<NpiObj>) {
        val queryMap = HashMap<String, String>()
        // A null patient throws here, before the scope check can skip the request, so callers must
        // set a patient id even when the scope lacks this resource.
        queryMap["patient"] = auth.patient!!

        // A null scope counts as unrestricted and the request goes ahead. Otherwise the lowercased
        // scope must contain the resource name: "patient/MedicationDispense.read" passes, while
        // "patient/Coverage.read" returns with no request and no parsing.
        if(auth.scope != null && auth.scope!!.lowercase(Locale.getDefault()).indexOf("medicationdispense") == -1){
            if (api.isVerbose) {
                Log.d(TAG, " skipping loading MedicationDispense due to failure of scope")
                Log.d(TAG, TAG + " skipping loading MedicationDispense due to failure of scope")
            }
            return
        }

        val hxBundleResponseList = this.api.unitedHealthcareApi.get("/MedicationDispense",this.auth,queryMap)

        // Entries from all responses collect here so the parser runs once. A response with zero
        // entries adds nothing, and if every response is skipped the parser still runs, on an
        // empty array.
        val finalEntriesArray = JSONArray()
        for(hxBundleResponse in hxBundleResponseList){
            // -23 marks a response rejected for missing scope
            if(hxBundleResponse.statusCode == -23){
                if (api.isVerbose) {
                    Log.d(TAG, " skipping MedicationDispense due to failure of scope")
                    Log.d(TAG, TAG + " skipping MedicationDispense due to failure of scope")
                }
                continue
            }
            val linkEntries = hxBundleResponse.parseLinkEntries(api)
            if (api.isVerbose) {
                Log.d("verbose", "MedicationDispense entries.size=" + linkEntries.entries.length())
                Log.d(TAG, "MedicationDispense entries.size=" + linkEntries.entries.length())
            }
            for (i in 0 until linkEntries.entries.length()) {
                finalEntriesArray.put(linkEntries.entries.getJSONObject(i))
            }
        }

        val parser = UnitedHealthcareParser(api)
        parser.parseEntriesIntoCommonHealthCareObjects(
            auth,
            finalEntriesArray,
            originalMap,
            npiList
        )

    }
}
