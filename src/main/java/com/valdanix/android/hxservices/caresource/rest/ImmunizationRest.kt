/*
 * Fetches Immunization resources for the patient stored in auth and parses each returned result
 * with CareSourceParser. Results with status -23 are skipped. Each other result becomes link
 * entries, which are logged by count when verbose logging is on and then parsed against auth and
 * the shared mutable originalMap.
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

class ImmunizationRest (val api: Api, val clientInfo: CareSourceClientInfo?, val auth: CareSourceAuth, val originalMap: MutableMap<String,JSONObject>) {

    companion object{
        val TAG = ImmunizationRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(){

        val queryParams = HashMap<String, String>()
        // Throws NullPointerException before any request if auth.patient is null.
        queryParams.put("patient", auth.patient!!)

        val resultList = api.careSourceApi.get("Immunization", auth, queryParams)

        resultList.forEach {
            if (it.statusCode == -23) {
                if (api.isVerbose) {
                    Log.d(TAG, " skipping immunization due to failure of scope")
                    Log.d(TAG, "$TAG skipping immunization due to failure of scope")
                }
                // Skips just this result, and the loop continues with the next one.
                return@forEach
            }

            val linkEntries = it.parseLinkEntries(api)

            if(api.isVerbose){
                Log.d("verbose","Immunization entries.size=${linkEntries.entries!!.length()}")
                // While verbose is on, entries must be non-null, or the !! throws before the parse
                // step is reached.
                Log.d(TAG,"Immunization entries.size=${linkEntries.entries!!.length()}")
            }

            // The same originalMap goes to each new parser, so all results are parsed against one
            // map.
            CareSourceParser(api).parseEntriesIntoCommonHealthCareObjects(auth, linkEntries, originalMap)

        }

    }


}
