/*
 * Turns one raw allergy resource into a parsed record and a small summary. handle() runs
 * CareSourceAllergyIntoleranceParser and stops on a null result or a result without an id.
 * Otherwise it appends the parsed record to the shared healthObjects array and keeps the raw
 * resource in originalMap under that id. It then stores the summary under the same id in the
 * internal codes object.
 */
package com.valdanix.android.hxservices.caresource.handler

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.caresource.parsers.CareSourceAllergyIntoleranceParser
import org.json.JSONObject

class CareSourceAllergyIntoleranceHandler(
    val api: Api,
    val resource: JSONObject,
    val originalMap: MutableMap<String, JSONObject>
) {

    private var TAG = "CareSourceAllergyIntoleranceHandler"

    fun handle() {
        if (api.isVerbose) Log.d("verbose", "CareSourceAllergyIntoleranceHandler()")

        val parser = CareSourceAllergyIntoleranceParser(api)
        val result = parser.parse(resource)
        // The parser returns null only for a resource whose type is present and not
        // AllergyIntolerance, so nothing is stored anywhere for such input.
        if (result == null) return

        if (api.isVerbose) Log.d("verbose", "CareSourceAllergyIntoleranceHandler()")

        if (!result.has("id")) {
            return
        }

        val dataManager = api.getDataManager()
        val healthObjects = dataManager.getJSONArray("healthObjects")
        healthObjects.put(result)

        val hxObject = JSONObject()
        val id = result.getString("id")
        hxObject.put("id", id)
        hxObject.putValue("resourceType", result)
        hxObject.putObjectRenameTo("substance", "code", result)

        originalMap.put(id, resource)
        if (api.isVerbose) {
            Log.d("verbose", "sending to Web $hxObject")
            Log.d(TAG, "sending to Web $hxObject")
        }

        val idManager = api.getInternalDataManager()
        idManager.getJSONObject("codes").put(result.getString("id"), hxObject)
    }
}
