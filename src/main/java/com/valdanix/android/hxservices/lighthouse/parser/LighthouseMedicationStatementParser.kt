/*
 * Maps a MedicationStatement resource into a new JSONObject of selected fields and rebuilds
 * effectivePeriod with its start and end passed through trimDateStr. It attaches a deleteArray
 * naming informationSource, effectivePeriod and effectiveDateTimePeriod, and returns null for a
 * different resourceType. It reads no care service, so its result carries no sourceId.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putArray
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import org.json.JSONArray
import org.json.JSONObject

class LighthouseMedicationStatementParser(var api: Api) : LighthouseTypeParser {

    private var TAG = LighthouseMedicationStatementParser::class.java.simpleName

    /**
     * Copies the value under key as a string, only when the resource has that key.
     */
    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key))
            jsonObject.put(key, resource.getString(key))
    }

    override
    fun parse(resource: JSONObject): JSONObject? {

        // Only a resourceType that is present and differs returns null.
        if (resource.has("resourceType") &&
                resource.getString("resourceType") != "MedicationStatement")
            return null

        val resourceType = resource.getString("resourceType")

        if (api.isVerbose()) {
            Log.d("verbose", TAG + " parse()")
            Log.d(TAG, TAG + " parse()")
        }

        val jObj = JSONObject()
        jObj.putValue("id", resource)
        // The result's resourceType comes from the value read above, not from putValue.
        jObj.put("resourceType", resourceType)
        jObj.putValue("status", resource)
        jObj.putArray("dosage", resource)
        jObj.putValue("effectiveDateTime", resource)
        jObj.putValue("dateAsserted", resource)
        jObj.putObject("medicationReference", resource)

        // Only start and end are kept and other keys of the period are dropped: {start: A, end: B}
        // becomes {start: trimmed A, end: trimmed B}, and a period with neither becomes {}.
        if (resource.has("effectivePeriod")) {
            val perioddef = resource.getJSONObject("effectivePeriod")
            val date = JSONObject()
            if (perioddef.has("start")) {
                val date1 = perioddef.getString("start").trimDateStr()
                date.put("start", date1)
            }
            if (perioddef.has("end")) {
                val date1 = perioddef.getString("end").trimDateStr()
                date.put("end", date1)
            }
            jObj.put("effectivePeriod", date)

            if (api.isVerbose()) {
                Log.d("verbose", TAG + " found effectivePeriod = " + date)
                Log.d(TAG, " found effectivePeriod = " + date)
            }
        }

        // informationSource is stored here and also named in deleteArray below.
        jObj.putObject("informationSource", resource)
        jObj.putObject("medicationReference", resource)

        if (api.isVerbose()) {
            Log.d("verbose", jObj.toString())
            Log.d(TAG, jObj.toString())
        }

        // Three key names are added, in this order, each through putObject with "key".
        val nuke = JSONArray()
        nuke.putObject("key", "informationSource")
        nuke.putObject("key", "effectivePeriod")
        nuke.putObject("key", "effectiveDateTimePeriod")
        jObj.put("deleteArray", nuke)

        if (api.isVerbose()) {
            Log.d("verbose", "deleteArray=" + nuke)
            Log.d(TAG, "deleteArray=" + nuke)
        }

        return jObj
    }
}
