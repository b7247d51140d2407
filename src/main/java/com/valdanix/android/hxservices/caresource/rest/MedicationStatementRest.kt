/*
 * Requests MedicationStatement resources and walks each returned result. Results with status -23
 * are skipped. Each other result is turned into link entries, whose count is logged when verbose
 * logging is on.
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

class MedicationStatementRest (val api: Api, val clientInfo: CareSourceClientInfo?, val auth: CareSourceAuth, val originalMap: Map<String,JSONObject>) {

    companion object{
        val TAG = MedicationStatementRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(){

        // The query map stays empty, so no patient parameter is sent with this request.
        val queryParams = HashMap<String, String>()

        // Every result in the returned list is handled in list order.
        val resultList = api.careSourceApi.get("MedicationStatement", auth, queryParams)

        resultList.forEach {
            if (it.statusCode == -23) {
                if (api.isVerbose) {
                    Log.d(TAG, " skipping medication statement due to failure of scope")
                    Log.d(TAG, "$TAG skipping medication statement due to failure of scope")
                }
                // Ends only this result's lambda call, not the method.
                return@forEach
            }

            val linkEntries = it.parseLinkEntries(api)

            if(api.isVerbose){
                Log.d("verbose","MedicationStatement entries.size=${linkEntries.entries!!.length()}")
                // With verbose on, a null entries value makes the !! throw NullPointerException.
                Log.d(TAG,"MedicationStatement entries.size=${linkEntries.entries!!.length()}")
            }
        }

    }


}
