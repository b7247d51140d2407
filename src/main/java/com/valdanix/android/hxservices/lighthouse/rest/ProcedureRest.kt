/*
 * Fetches Procedure resources for the authorized patient and passes them to the Lighthouse parser.
 * The optional page size comes from clientInfo, and the request is skipped entirely unless the
 * scope mentions procedures. Each returned response that is not a scope failure has its link
 * entries parsed into common health-care objects alongside originalMap.
 */
package com.valdanix.android.hxservices.lighthouse.rest

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.parseLinkEntries
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseParser
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo

import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

class ProcedureRest(
    val api: Api,
    val clientInfo: VaClientInfo?,
    val auth: VaAuth,
    val originalMap: MutableMap<String, JSONObject>
) {
    @Throws(CancellationException::class, HxException::class)
    fun getEntriesAndParseIntoCommonHealthCareObjects() {
        val params = HashMap<String, String>()
        // auth.patient must be non-null; the !! throws before any request is made.
        params["patient"] = auth.patient!!
        // With a null clientInfo no _count parameter is sent.
        clientInfo?._count?.let { params["_count"] = it.toString() }

        // Lowercasing makes the match case-insensitive, so a scope holding "Procedure" passes;
        // with a null scope the request is made unconditionally.
        auth.scope?.lowercase(Locale.getDefault())?.let {
            if(it.indexOf("procedure") == -1) {
                if (api.isVerbose) {
                    Log.d(ConditionRest.TAG, " skipping loading procedures due to failure of scope")
                    Log.d(ConditionRest.TAG, "${TAG} skipping loading procedures due to failure of scope")
                }
                return
            }
        }

        val responseArray = api.vaApi.get("Procedure", auth, params)
        responseArray.forEach { response ->
            if (response.statusCode == -23) {
                if (api.isVerbose) {
                    Log.d(ConditionRest.TAG, " skipping procedure due to failure of scope")
                    Log.d(ConditionRest.TAG, "${ConditionRest.TAG} skipping procedure due to failure of scope")
                }
            } else {
                response.parseLinkEntries(api).let {
                    if (api.isVerbose) {
                        // The entry count is only logged when verbose; parsing runs either way.
                        Log.d("verbose", "Procedure entries.size=" + it.entries.length())
                        Log.d(TAG, "Procedure entries.size=" + it.entries.length())
                    }
                    LighthouseParser(api).parseEntriesIntoCommonHealthCareObjects(it, originalMap)
                }

            }
        }
    }

    companion object {
        val TAG = "ProcedureRest"
    }
}
