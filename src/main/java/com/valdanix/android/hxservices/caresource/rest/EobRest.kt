/*
 * Fetches ExplanationOfBenefit resources for a patient id passed in by the caller and feeds each
 * returned result through CareSourceParser. Results with status code -23 are skipped. Each other
 * result becomes link entries that are parsed against auth and the shared mutable originalMap.
 */
package com.valdanix.android.hxservices.caresource.rest

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.parseLinkEntries
import com.valdanix.android.hxservices.caresource.parsers.CareSourceParser
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.caresource.CareSourceClientInfo
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class EobRest  (val api: Api, val clientInfo: CareSourceClientInfo?, val auth: CareSourceAuth, val originalMap: MutableMap<String,JSONObject>) {

    companion object{
        val TAG = EobRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(patient: String){

        val queryParams = HashMap<String, String>()
        // The patient filter comes from the argument rather than from auth.patient, as the sibling
        // classes use, so the caller picks the patient.
        queryParams.put("patient",patient)

        val resultList = api.careSourceApi.get("/ExplanationOfBenefit", auth, queryParams)


        resultList.forEach {
            if (it.statusCode == -23) {
                if (api.isVerbose) {
                    Log.d(TAG, " skipping condition due to failure of scope")
                    Log.d(TAG, "$TAG skipping condition due to failure of scope")
                }
                // Returns from this lambda only, so the remaining results are still processed.
                return@forEach
            }

            val linkEntries = it.parseLinkEntries(api)

            if(api.isVerbose){
                Log.d("verbose","Condition entries.size=${linkEntries.entries!!.length()}")
                Log.d(TAG,"Condition entries.size=${linkEntries.entries!!.length()}")
            }

            // A fresh parser is made for each result, and the same originalMap is passed every
            // time, so every page is parsed against one map.
            CareSourceParser(api).parseEntriesIntoCommonHealthCareObjects(auth, linkEntries, originalMap)

        }

    }
}
