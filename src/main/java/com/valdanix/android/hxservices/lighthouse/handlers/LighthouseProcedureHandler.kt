/*
 * Parses one procedure resource and, when the result has an id, records it in three stores. It
 * appends the result to healthObjects, keeps the raw resource in originalMap and files a web
 * object under that id in the internal codes object. The web object holds the id, resourceType and
 * the result's substance entry, put under code through putObjectRenameTo.
 */
package com.valdanix.android.hxservices.lighthouse.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseProcedureParser

import org.json.JSONException
import org.json.JSONObject

class LighthouseProcedureHandler(val api: Api, val resource: JSONObject,
    val originalMap: MutableMap<String, JSONObject>) {
    private var TAG: String = "LighthouseProcedureHandler"

    @Throws(JSONException::class)
    fun handle() {
        if (api.isVerbose()) {
            Log.d("verbose", "LighthouseProcedureHandler()")
        }
        var parser = LighthouseProcedureParser(api)
        var result = parser.parse(resource)
        if (result != null) {
            // A null result or one without an id returns before any shared store is written.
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
            originalMap.put(id, resource)
            if (api.isVerbose()) {
                Log.d("verbose", "sending to Web "+objectForWeb)
                Log.d(TAG, "sending to Web "+objectForWeb)
            }
            var internalDataManager = api.getInternalDataManager()
            var codeObjects = internalDataManager.getJSONObject("codes")
            // originalMap and codes use the same id, so a repeated id replaces both entries.
            codeObjects.put(result.getString("id"), objectForWeb)
        }
    }
}
