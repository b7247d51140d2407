/*
 * Requests /Immunization for the patient named in auth, with an optional _count from clientInfo.
 * Each response is parsed into link entries and handed to LighthouseParser along with originalMap.
 * The call returns early when auth.scope is present but does not mention immunization. Responses
 * marked with statusCode -23 are skipped, and the remaining responses are still processed. The
 * caller supplies originalMap at construction, and every parse in this class shares that one map.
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

class ImmunizationRest(
        val api: Api,
        val clientInfo: VaClientInfo?,
        val auth: VaAuth,
    originalMap: MutableMap<String, JSONObject>
) {
    val originalMap: MutableMap<String, JSONObject>

    companion object {
        val TAG = "ImmunizationRest"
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
             // Lowercasing with Locale.ROOT keeps this test the same on every device locale.
             // "patient/Immunization.read" contains "immunization" and continues; a scope without
             // that word returns early.
             var scopeContainsImmunizationOrWildcard = it.lowercase(Locale.ROOT).indexOf("immunization") != -1;
             if (!scopeContainsImmunizationOrWildcard) {
                 if (api.isVerbose) {
                     Log.d(
                         TAG,
                         " skipping loading allergy intolerance due to failure of scope"
                     )
                     Log.d(
                         TAG,
                         TAG + " skipping loading allergy intolerance due to failure of scope"
                     )
                 }
                 return

             }
         }

         var bundleResponses = api.vaApi.get("/Immunization", auth, map)
         for(it in bundleResponses)
         {
             // A response with statusCode -23 is skipped without parsing, and later responses are
             // still handled.
             if (it.statusCode == -23 ) {
                 if(api.isVerbose) {
                     Log.d(
                         TAG, " skipping immunization due to failure of scope"
                     )
                     Log.d(
                         TAG, TAG + " skipping immunization due to failure of scope"
                     )
                 }
                 continue
             }
             // parseLinkEntries turns the response into link entries. The size of their entries
             // array is read with length() and is logged only in verbose mode.
             val linkEntries = it.parseLinkEntries(api)
             if(api.isVerbose) {
                 Log.d("verbose", "Immunization entries.size=" + linkEntries.entries.length())
                 Log.d(TAG, "Immunization entries.size=" + linkEntries.entries.length())
             }
             LighthouseParser(api).parseEntriesIntoCommonHealthCareObjects(linkEntries, originalMap)
         }
    }
}
