/*
 * Requests AllergyIntolerance resources for the patient held in auth and walks each result the
 * CareSource API returns. Results with status code -23 are skipped; each other result is turned
 * into link entries, and the entry count is logged when verbose logging is on.
 */
package com.valdanix.android.hxservices.caresource.rest

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.parseLinkEntries
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.caresource.CareSourceClientInfo
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class AllergyIntoleranceRest (val api: Api, val clientInfo: CareSourceClientInfo?, val auth: CareSourceAuth, val originalMap: Map<String,JSONObject>) {

    companion object{
        val TAG = AllergyIntoleranceRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(){

        val queryParams = HashMap<String, String>()
        // auth.patient must be set before this call, because the !! throws NullPointerException
        // when it is null, before any request is sent.
        queryParams.put("patient", auth.patient!!)

        val resultList = api.careSourceApi.get("AllergyIntolerance", auth, queryParams)

        resultList.forEach {
            if (it.statusCode == -23) {
                if (api.isVerbose) {
                    Log.d(TAG, " skipping allergyintolerance due to failure of scope")
                    Log.d(TAG, "$TAG skipping allergyintolerance due to failure of scope")
                }
                // Leaves only this lambda call, so the loop goes on to the next result instead of
                // ending the method.
                return@forEach
            }

            val linkEntries = it.parseLinkEntries(api)

            if(api.isVerbose){
                // With verbose on, entries must be non-null here, or the !! throws.
                Log.d("verbose","allergyintolerance entries.size=${linkEntries.entries!!.length()}")
                Log.d(TAG,"allergyintolerance entries.size=${linkEntries.entries!!.length()}")
            }

        }

    }


}
