/*
 * Fetches a patient's AllergyIntolerance resources through api.vaApi and hands each returned
 * response to LighthouseParser, unless auth.scope rules the resource out. The caller builds the
 * class with an Api, optional client info, the VaAuth and a map, then calls
 * getEntriesAndParseIntoCommonHealthCareObjects. Query parameters come from auth.patient and, when
 * present, clientInfo._count. Each response is turned into link entries, which a fresh
 * LighthouseParser processes together with originalMap.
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

class AllergyIntoleranceRest(
    val api: Api,
    val clientInfo: VaClientInfo?,
    val auth: VaAuth,
    originalMap: MutableMap<String, JSONObject>
) {
    /**
     * Holds the map reference passed to the constructor, not a copy, so the caller and every
     * parser call made here work on the same map object.
     */
    val originalMap: MutableMap<String, JSONObject>

    companion object {
        val TAG = "AllergyIntoleranceRest"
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
            // This is a case-insensitive substring test. A scope of
            // "patient/AllergyIntolerance.read" lowercases to a string containing
            // "allergyintolerance" and passes. "patient/Condition.read" fails, and the method
            // returns without making a request. A null scope skips the test entirely.
            var scopeContainsAllergyIntoleranceOrWildcard = it.lowercase(Locale.ROOT).indexOf("allergyintolerance") != -1;
            if (!scopeContainsAllergyIntoleranceOrWildcard) {
                if (api.isVerbose) {
                    Log.d(
                        ConditionRest.TAG,
                        " skipping loading allergy intolerance due to failure of scope"
                    )
                    Log.d(
                        ConditionRest.TAG,
                        TAG + " skipping loading allergy intolerance due to failure of scope"
                    )
                }
                return

            }
        }
        var bundleResponses = api.vaApi.get("/AllergyIntolerance", auth, map)
        for(it in bundleResponses)
        {
            // A response with statusCode -23 is skipped without parsing, and the loop goes on to
            // the remaining responses.
            if (it.statusCode == -23 ) {
                if(api.isVerbose) {
                    Log.d(
                        TAG, " skipping allergy intolerance due to failure of scope"
                    )
                    Log.d(
                        TAG, TAG + " skipping allergy intolerance due to failure of scope"
                    )
                }
                continue
            }
            val linkEntries = it.parseLinkEntries(api)
            if(api.isVerbose) {
                Log.d("verbose", "AllergyIntolerance entries.size=" + linkEntries.entries.length())
                Log.d(TAG, "AllergyIntolerance entries.size=" + linkEntries.entries.length())
            }
            LighthouseParser(api).parseEntriesIntoCommonHealthCareObjects(linkEntries, originalMap)
        }

    }
}
