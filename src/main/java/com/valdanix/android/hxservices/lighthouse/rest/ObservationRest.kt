/*
 * Fetches Observation resources of one category for the authorized patient and feeds them through
 * the FHIR R2 parser. The request is gated on the token scope. Each response from the VA API is
 * then either skipped as a scope failure or turned into link entries and parsed into common
 * health-care objects, with originalMap handed to the parser on each pass.
 */
package com.valdanix.android.hxservices.lighthouse.rest

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.parseLinkEntries
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo

import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

class ObservationRest(
    val api: Api,
    val clientInfo: VaClientInfo?,
    val auth: VaAuth,
    val originalMap: MutableMap<String,JSONObject>
) {
    @Throws(CancellationException::class, HxException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects(category:String) {
        val params = HashMap<String, String>()
        // auth.patient must be set; the !! throws a NullPointerException before any request is
        // made.
        params["patient"] = auth.patient!!
        params["status"] = "active,completed,intended"
        params["category"] = category

        // A null scope skips this check and the request goes ahead; otherwise the lowercased scope
        // must contain "observation" somewhere, so "patient/Observation.read" passes.
        auth.scope?.lowercase(Locale.getDefault())?.let {
            if(it.indexOf("observation") == -1) {
                if (api.isVerbose) {
                    Log.d(TAG, " skipping loading observations due to failure of scope")
                    Log.d(TAG, "$TAG skipping loading observations due to failure of scope")
                }
                return
            }
        }

        val responseArray = api.vaApi.get("/Observation", auth, params)
        responseArray.forEach { response ->
            if (response.statusCode == -23) {
                if (api.isVerbose) {
                    Log.d(TAG, " skipping observation due to failure of scope")
                    Log.d(TAG, "$TAG skipping observation due to failure of scope")
                }
            } else {
                val linkEntries = response.parseLinkEntries(api)
                FhirR2Parser(ProgressListener.keyVa, api).parseEntriesIntoCommonHealthCareObjects(linkEntries, originalMap)
            }
        }
    }

    companion object {
        val TAG = "ObservationRest"
    }
}
