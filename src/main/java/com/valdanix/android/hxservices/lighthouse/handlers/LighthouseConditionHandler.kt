/*
 * Turns one condition resource into a parsed result and, when it has an id, records it in shared
 * stores. The result is appended to healthObjects, and a reduced web object holding the id, the
 * result's code entry and its resourceType is filed under that id in the internal codes object.
 * handle() also keeps the raw resource in originalMap. Both methods parse the resource given at
 * construction, so calling both on one handler appends the result to healthObjects twice and
 * writes the codes entry twice.
 */
package com.valdanix.android.hxservices.lighthouse.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.lighthouse.parser.LighouseConditionParser

import org.json.JSONException
import org.json.JSONObject

class LighthouseConditionHandler(val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>) {
    private var TAG: String = "LighthouseConditionHandler"

    @Throws(JSONException::class)
    fun handle() {
        if (api.isVerbose()) {
            Log.d("verbose", "LighthouseConditionHandler()")
            Log.d(TAG, "LighthouseConditionHandler()")
        }
        var parser = LighouseConditionParser(api)
        var result = parser.parse(resource)
        if (result != null) {
            if (api.isVerbose()) {
                Log.d("verbose", result.toString())
                Log.d(TAG, "result="+result)
            }
            // Without an id nothing can key the codes or originalMap entries, so the method
            // returns before touching any store; in verbose mode the raw resource is logged.
            if (!result.has("id")) {
                if (api.isVerbose()) {
                    Log.d("verbose", "no id in resource " + resource)
                    Log.d(TAG, "no id in resource " + resource)
                }
                return
            }
            var healthObjects = api.getDataManager().getJSONArray("healthObjects")
            healthObjects.put(result)
            // setting for the web
            var objectForWeb = JSONObject()
            if (api.isVerbose()) {
                Log.d("verbose", "building object for the web " + resource)
                Log.d(TAG, "building object for the web " + resource)
            }
            var id: String = result.getString("id")
            objectForWeb.put("id", id)
            // originalMap keeps the raw resource rather than the parsed result, and a later
            // resource with the same id replaces it.
            originalMap.put(id, resource);
            objectForWeb.putObject("code", result)
            objectForWeb.putValue("resourceType", result)
            if (api.isVerbose()) {
                Log.d("verbose", "sending to Web "+objectForWeb)
                Log.d(TAG, "sending to Web "+objectForWeb)
            }
            var internalDataManager = api.getInternalDataManager()
            var codeObjects = internalDataManager.getJSONObject("codes")
            // This uses the same id key as the originalMap entry, and an existing codes entry
            // under that id is overwritten.
            codeObjects.put(result.getString("id"), objectForWeb)
        }
    }

    /**
     * Does the same parse and append as handle(), but leaves originalMap unchanged.
     */
    @Throws(JSONException::class)
    fun parseCodes() {
        if (api.isVerbose()) {
            Log.d("verbose", "LighthouseConditionHandler parseCodes()")
            Log.d(TAG, "LighthouseConditionHandler parseCodes()")
        }
        var parser = LighouseConditionParser(api)
        var result = parser.parse(resource)
        if (result != null) {
            if (api.isVerbose()) {
                Log.d("verbose", result.toString())
                Log.d(TAG, "result="+result)
            }
            // This is the same guard as in handle(): a missing id stops the method before
            // healthObjects or codes are written.
            if (!result.has("id")) {
                if (api.isVerbose()) {
                    Log.d("verbose", "no id in resource " + resource)
                    Log.d(TAG, "no id in resource " + resource)
                }
                return
            }
            var healthObjects = api.getDataManager().getJSONArray("healthObjects")
            healthObjects.put(result)
            // setting for the web
            var objectForWeb = JSONObject()
            if (api.isVerbose()) {
                Log.d("verbose", "building object for the web " + resource)
                Log.d(TAG, "building object for the web " + resource)
            }
            // Here the id reaches the web object through putValue from the result, not as an
            // explicit string read first.
            objectForWeb.putValue("id", result)
            objectForWeb.putObject("code", result)
            objectForWeb.putValue("resourceType", result)
            if (api.isVerbose()) {
                Log.d("verbose", "sending to Web "+objectForWeb)
                Log.d(TAG, "sending to Web "+objectForWeb)
            }
            var internalDataManager = api.getInternalDataManager()
            // A repeated id overwrites the earlier codes entry, while healthObjects gains another
            // copy of the result.
            internalDataManager.getJSONObject("codes").put(result.getString("id"), objectForWeb)
        }
    }
}
