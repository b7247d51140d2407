/*
 * Loads MedicationOrder resources for the patient in auth and feeds each response's link entries
 * to LighthouseParser together with originalMap. The steps run in order: the query map is built
 * from auth.patient and clientInfo._count, the scope is checked, one get call is made, and each
 * response is handled in turn. In verbose mode, a message is logged after the get call and before
 * any parsing. Responses with statusCode -23 are skipped instead of parsed.
 */
package com.valdanix.android.hxservices.lighthouse.rest

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseParser
import com.valdanix.android.hxservices.parseLinkEntries
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo

import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

class MedicationOrderRest(
        val api: Api,
        val clientInfo: VaClientInfo?,
        val auth: VaAuth,
    originalMap: MutableMap<String, JSONObject>
) {
    /**
     * Stores the caller's map reference, not a copy, so every parser call made from this instance
     * receives the same map object.
     */
    val originalMap: MutableMap<String, JSONObject>

    companion object {
        val TAG = "MedicationOrderRest"
    }

    init {
        this.originalMap = originalMap
    }

    /*
    * Uses the Api to get the entries
    * and then parses the Entry resources into common health care objects.
    */
     @Throws(CancellationException::class, HxException::class)
     fun getEntriesAndParseIntoCommonHealthCareObjects()
     {
         val map = HashMap<String, String>()
         // auth.patient must be non-null; the !! throws NullPointerException before any request is
         // sent.
         map["patient"] =  auth.patient!!
         // With a null clientInfo no _count parameter is sent.
         clientInfo?._count?.let { map["_count"] = it.toString() }

         auth.scope?.let{
             // The test is for "medicationorder" anywhere in the lowercased scope; a null scope
             // skips the test.
             var scopeContainsMedicationOrderOrWildcard = it.lowercase(Locale.getDefault()).indexOf("medicationorder") != -1;
             if (!scopeContainsMedicationOrderOrWildcard) {
                 if (api.isVerbose) {
                     Log.d(
                         ConditionRest.TAG,
                         " skipping loading medication order due to failure of scope"
                     )
                     Log.d(
                         ConditionRest.TAG,
                         TAG + " skipping loading medication order  due to failure of scope"
                     )
                 }
                 return

             }
         }

         var bundleResponses = api.vaApi.get("/MedicationOrder", auth, map)
         // This message is logged once, before the loop, even when get returns no responses.
         if(api.isVerbose) {
             Log.d("verbose",  "calling  parseEntriesIntoCommonHealthCareObjects() for medicationOrder")
             Log.d(TAG,  "calling parseEntriesIntoCommonHealthCareObjects() for medicationOrder")

         }

         for(it in bundleResponses)
         {
             // A response with statusCode -23 is skipped without parsing, and the loop continues
             // with the next one.
             if (it.statusCode == -23 ) {
                 if(api.isVerbose) {
                     Log.d(
                         ConditionRest.TAG, " skipping medication order due to failure of scope"
                     )
                     Log.d(
                         ConditionRest.TAG, TAG + " skipping medication order due to failure of scope"
                     )
                 }
                 continue
             }
             val linkEntries = it.parseLinkEntries(api)
             if(api.isVerbose) {
                 Log.d("verbose", "MedicationOrder entries.size=" + linkEntries.entries.length())
                 Log.d(TAG, "MedicationOrder entries.size=" + linkEntries.entries.length())
             }

             // A new LighthouseParser is built for each response, while originalMap stays the same
             // object across every call in the loop.
             LighthouseParser(api).parseEntriesIntoCommonHealthCareObjects(linkEntries, originalMap)
         }
    }
}
