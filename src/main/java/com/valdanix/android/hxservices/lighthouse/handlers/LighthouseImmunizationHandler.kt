/*
 * Parses one immunization resource and, when the result has an id, updates three stores under that
 * id. It appends the result to healthObjects, stores the raw resource in originalMap and files a
 * web object in the internal codes object. The web object carries id, resourceType and
 * vaccineCode, each taken from the parsed result.
 */
package com.valdanix.android.hxservices.lighthouse.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseImmunizationParser

import org.json.JSONException
import org.json.JSONObject

class LighthouseImmunizationHandler(val api: Api, val resource: JSONObject,
    val originalMap: MutableMap<String, JSONObject>
) {
    private var TAG: String = "LighthouseImmunizationHandler"

    @Throws(JSONException::class)
    fun handle() {
        if (api.isVerbose()) {
            Log.d("verbose", "LighthouseImmunizationHandler")
        }
        var parser = LighthouseImmunizationParser(api)
        var result = parser.parse(resource)
        if (result != null) {
            if (api.isVerbose()) {
                Log.d("verbose", "LighthouseImmunizationHandler")
            }
            // A null result or one lacking an id leaves every store untouched.
            if (!result.has("id")) {
                return
            }
            var healthObjects = api.getDataManager().getJSONArray("healthObjects")
            healthObjects.put(result)
            var objectForWeb = JSONObject()
            objectForWeb.putValue("id", result)
            objectForWeb.putValue("resourceType", result)
            objectForWeb.putObject("vaccineCode", result)
            var id = result.getString("id")
            originalMap.put(id, resource)
            if (api.isVerbose()) {
                Log.d("verbose", "sending to Web "+objectForWeb)
                Log.d(TAG, "sending to Web "+objectForWeb)
            }
            var internalDataManager = api.getInternalDataManager()
            var codeObjects = internalDataManager.getJSONObject("codes")
            // This uses the same key as the originalMap entry above. A repeated id overwrites both
            // entries but appends another copy to healthObjects.
            codeObjects.put(result.getString("id"), objectForWeb)
        }
    }
}
