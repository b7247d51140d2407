/*
 * Turns one raw condition resource into stored records by two routes. handle() parses with
 * CareSourceConditionParser, appends the parsed record to healthObjects and keeps the raw resource
 * in originalMap under the parsed id. It also writes a summary with the condition type_hint under
 * that id in the internal codes object. parseCodes() runs LighouseConditionParser instead and
 * makes the same healthObjects and codes writes with a smaller summary. Both stop without storing
 * anything, apart from verbose logging, when parsing gives null or no id.
 */
package com.valdanix.android.hxservices.caresource.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.lighthouse.parser.LighouseConditionParser
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONObject

class CareSourceConditionHandler(
    val api: Api,
    val resource: JSONObject,
    val originalMap: MutableMap<String, JSONObject>
) {

    private var TAG = "CareSourceConditionHandler"

    fun handle() {
        if (api.isVerbose) {
            Log.d("verbose", "CareSourceConditionHandler()")
            Log.d(TAG, "CareSourceConditionHandler()")
        }
        val result =
            CareSourceConditionParser(api).parse(resource)
        if (result == null) return

        if (api.isVerbose) {
            Log.d("verbose", "$result")
            Log.d(TAG, "result=$result")
        }

        // Without an id there is no key for originalMap or codes, so the record is kept out of
        // healthObjects as well.
        if (!result.has("id")) {
            if (api.isVerbose) {
                Log.d("verbose", "no id in resource $resource")
                Log.d(TAG, "no id in resource $resource")
            }
            return
        }

        val dataManager = api.getDataManager()
        val healthObjects = dataManager.getJSONArray("healthObjects")
        healthObjects.put(result)

        val hxObject = JSONObject()
        if (api.isVerbose) {
            Log.d("verbose", "building object for the web $resource")
            Log.d(TAG, "building object for the web $resource")
        }
        val id = result.getString("id")
        hxObject.put(OutputModelConstants.id, id)
        hxObject.putValue("resourceType", result)
        // The summary takes code from the parsed record, which the parser rebuilt from the
        // diagnosis codings.
        hxObject.putObject("code", result)
        hxObject.put("type_hint", OutputModelConstants.condition)
        hxObject.put(OutputModelConstants.id, id)
        // The raw resource, not the parsed record, is stored here, keyed by the same id as the
        // codes entry.
        originalMap.put(id, resource)

        val idManager = api.getInternalDataManager()
        idManager.getJSONObject("codes").put(result.getString("id"), hxObject)
    }

    /**
     * This path uses LighouseConditionParser. It writes the summary under "codes", adds no
     * type_hint and leaves originalMap untouched.
     */
    fun parseCodes() {
        if (api.isVerbose) {
            Log.d("verbose", "LighthouseConditionHandler parseCodes()")
            Log.d(TAG, "LighthouseConditionHandler parseCodes()")
        }
        val result = LighouseConditionParser(api).parse(resource)
        // A null from LighouseConditionParser ends this route before anything is stored.
        if (result == null) return

        if (api.isVerbose) {
            Log.d("verbose", "$result")
            Log.d(TAG, "result=$result")
        }
        if (!result.has("id")) {
            if (api.isVerbose) {
                Log.d("verbose", "no id in resource $resource")
                Log.d(TAG, "no id in resource $resource")
            }
            return
        }
        val dataManager = api.getDataManager()
        val healthObjects = dataManager.getJSONArray("healthObjects")
        healthObjects.put(result)

        val hxObject = JSONObject()
        if (api.isVerbose) {
            Log.d("verbose", "building object for the web $resource")
            Log.d(TAG, "building object for the web $resource")
        }
        hxObject.putValue("id", result)
        hxObject.putObject("code", result)
        hxObject.putValue("resourceType", result)

        if (api.isVerbose) {
            Log.d("verbose", "sending to Web $hxObject")
            Log.d(TAG, "sending to Web $hxObject")
        }
        val idManager = api.getInternalDataManager()
        // An existing codes entry with the same id is replaced, since JSONObject.put overwrites
        // the key.
        idManager.getJSONObject("codes").put(result.getString("id"), hxObject)
    }
}
