/*
 * Parses one allergy-intolerance resource and, when the parsed result has an id, records it in
 * three shared stores. The result is appended to healthObjects, the raw resource is kept in
 * originalMap under that id, and a reduced web object goes into the internal codes object under
 * the same id. The web object holds the id, resourceType and the result's substance entry, put
 * under code through putObjectRenameTo.
 */
package com.valdanix.android.hxservices.lighthouse.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseAllergyIntoleranceParser

import org.json.JSONException
import org.json.JSONObject

class LighthouseAllergyIntoleranceHandler(val api: Api, val resource: JSONObject,
    val originalMap: MutableMap<String, JSONObject>) {
    private var TAG: String = "LighthouseAllergyIntoleranceHandler"

    @Throws(JSONException::class)
    fun handle() {
        if (api.isVerbose()) {
            Log.d("verbose", TAG + "()")
        }
        var parser = LighthouseAllergyIntoleranceParser(api)
        var result = parser.parse(resource)
        if (result != null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + "()")
            }
            // A null parse result or one without an id changes no shared state, because both
            // checks come before any write.
            if (!result.has("id")) {
                return
            }
            var healthObjects = api.getDataManager().getJSONArray("healthObjects")
            healthObjects.put(result)
            var objectForWeb = JSONObject()
            var id: String = result.getString("id")
            objectForWeb.put("id", id)
            objectForWeb.putValue("resourceType", result)
            objectForWeb.putObjectRenameTo("substance", "code", result)
            // A later resource with the same id replaces this entry, while healthObjects receives
            // another copy.
            originalMap.put(id, resource)
            if (api.isVerbose()) {
                Log.d("verbose", "sending to Web "+objectForWeb)
                Log.d(TAG, "sending to Web "+objectForWeb)
            }
            var internalDataManager = api.getInternalDataManager()
            var codeObjects = internalDataManager.getJSONObject("codes")
            codeObjects.put(result.getString("id"), objectForWeb)
        }
    }
}
