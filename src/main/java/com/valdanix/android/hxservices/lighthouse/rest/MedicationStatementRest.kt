/*
 * Retrieves MedicationStatement resources for the patient in auth and parses each returned
 * response into link entries for LighthouseParser, sharing originalMap across all parses. If
 * auth.scope is non-null and lacks "medicationstatement", the method returns before any request.
 * Otherwise one get call is made, and its responses are processed in order. Any response with
 * statusCode -23 is skipped. An optional _count from clientInfo is added to the query alongside
 * the patient.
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

class MedicationStatementRest(
        val api: Api,
        val clientInfo: VaClientInfo?,
        val auth: VaAuth,
    originalMap: MutableMap<String, JSONObject>
) {
    val originalMap: MutableMap<String, JSONObject>

    companion object {
        val TAG = "MedicationStatementRest"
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
             // The scope is lowercased with the default locale before the substring test.
             // "patient/MedicationStatement.read" passes, but "patient/MedicationOrder.read" does
             // not contain "medicationstatement" and returns early.
             var scopeContainsMedicationStatementOrWildcard = it.lowercase(Locale.getDefault()).indexOf("medicationstatement") != -1;
             if (!scopeContainsMedicationStatementOrWildcard) {
                 if (api.isVerbose) {
                     Log.d(
                         ConditionRest.TAG,
                         " skipping loading medication statement due to failure of scope"
                     )
                     Log.d(
                         ConditionRest.TAG,
                         TAG + " skipping loading medication statement due to failure of scope"
                     )
                 }
                 return

             }
         }

         var bundleResponses = api.vaApi.get("/MedicationStatement", auth, map)
         for(it in bundleResponses)
         {
             // A response with statusCode -23 is skipped without parsing, and the remaining
             // responses are still processed.
             if (it.statusCode == -23 ) {
                 if(api.isVerbose) {
                     Log.d(
                         ConditionRest.TAG, " skipping medication statement due to failure of scope"
                     )
                     Log.d(
                         ConditionRest.TAG, TAG + " skipping medication statement due to failure of scope"
                     )
                 }
                 continue
             }
             val linkEntries = it.parseLinkEntries(api)
             if(api.isVerbose) {
                 Log.d("verbose", "MedicationStatement entries.size=" + linkEntries.entries.length())
                 Log.d(TAG, "MedicationStatement entries.size=" + linkEntries.entries.length())
             }
             // A new LighthouseParser is created for each response, and every one of them receives
             // the same originalMap instance.
             LighthouseParser(api).parseEntriesIntoCommonHealthCareObjects(linkEntries, originalMap)
         }
    }
}
