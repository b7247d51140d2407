/*
 * Queries the /Condition endpoint for the patient in auth and turns each returned response into
 * link entries, which LighthouseParser processes together with originalMap. A scope check on
 * auth.scope runs first and can end the call before any request is made. Inside the loop,
 * responses with statusCode -23 are passed over. Several other Rest classes in this package also
 * log some of their lines under this class's TAG.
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

class ConditionRest(
        val api: Api,
        val clientInfo: VaClientInfo?,
        val auth: VaAuth,
    originalMap: MutableMap<String, JSONObject>
) {
    val originalMap: MutableMap<String, JSONObject>

    companion object {
        val TAG = "ConditionRest"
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
         // auth.patient must be non-null; the !! throws NullPointerException before the scope
         // check or any request.
         map["patient"] =  auth.patient!!
         // With a null clientInfo no _count parameter is sent.
         clientInfo?._count?.let { map["_count"] = it.toString() }

         auth.scope?.let{
             // The scope is lowercased with the device's default locale, and any occurrence of
             // "condition" passes, so "patient/Condition.read" proceeds. A null scope skips this
             // test and the request is made.
             var scopeContainsConditionOrWildcard = it.lowercase(Locale.getDefault()).indexOf("condition") != -1;
             if (!scopeContainsConditionOrWildcard) {
                 if (api.isVerbose) {
                     Log.d(TAG, " skipping loading conditions due to failure of scope")
                     Log.d(TAG, TAG + " skipping loading conditions due to failure of scope")
                 }
                 return

             }
         }

         var bundleResponses = api.vaApi.get("/Condition", auth, map)
         for(i in bundleResponses)
         {
             if (i.statusCode == -23 ) {
                 if(api.isVerbose) {
                     Log.d(
                         TAG, " skipping condition due to failure of scope"
                     )
                     Log.d(
                         TAG, TAG + " skipping condition due to failure of scope"
                     )
                 }
                 continue
             }
             val linkEntries = i.parseLinkEntries(api)
             if(api.isVerbose) {
                 Log.d("verbose", "Condition entries.size=" + linkEntries.entries.length())
                 Log.d(TAG, "Condition entries.size=" + linkEntries.entries.length())
             }
             // A new LighthouseParser is built for each response, but every one of them receives
             // the same originalMap instance.
             LighthouseParser(api).parseEntriesIntoCommonHealthCareObjects(linkEntries, originalMap)
         }
    }
}
