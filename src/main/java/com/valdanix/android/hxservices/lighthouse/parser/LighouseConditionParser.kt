/*
 * Turns one Lighthouse condition resource into a new flattened JSONObject holding its id, status
 * fields, dates, period, code, a codesArray and a sourceId. It can also pick such a resource out
 * of a bundle's link entries. In parse, fields are read in a fixed order, and later writes to the
 * same key replace earlier ones. parse asks the shared Api whether to log verbosely and which care
 * service is current. parseCodes walks LinkEntries and hands an entry's resource to a fresh parser
 * built with the same Api, and unlike the other parsers here, parse never rejects a resource by
 * its resourceType.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.lighthouse.LighthouseUtils
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import org.json.JSONObject

class LighouseConditionParser(var api: Api) : LighthouseTypeParser {

    private var TAG = LighouseConditionParser::class.java.simpleName

    /**
     * Copies the value under key as a string, and only when the resource has that key.
     */
    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key))
            jsonObject.put(key, resource.getString(key))
    }

    override
    /**
     * Builds and returns a new object on each call; the input resource is only read, and the
     * result is never null.
     */
    fun parse(resource: JSONObject): JSONObject? {

        var utils = LighthouseUtils(api)

        if (api.isVerbose()) {
            Log.d("verbose", "LighthouseConditionParser")
            Log.d(TAG, "LighthouseConditionParser")
        }

        val jObj = JSONObject()
        jObj.putValue("id", resource)
        jObj.putValue("clinicalStatus", resource)
        jObj.putValue("verificationStatus", resource)
        jObj.putValue("resourceType", resource)

        // servicedPeriod wins over serviceDate. A single serviceDate becomes a zero-length range:
        // serviceDate S gives dateRecorded {start: trimmed S, end: trimmed S}.
        if (resource.has("servicedPeriod")) {
            val date = JSONObject()
            val perioddef = resource.getJSONObject("servicedPeriod")

            if (perioddef.has("start")) {
                val date1 = perioddef.getString("start").trimDateStr()
                date.put("start", date1)
            }

            if (perioddef.has("end")) {
                val date1 = perioddef.getString("end").trimDateStr()
                date.put("end", date1)
            }
            jObj.put("dateRecorded", date)
        } else if (resource.has("serviceDate")) {
            val date = JSONObject()
            val date1 = resource.getString("serviceDate").trimDateStr()
            date.put("start", date1)
            date.put("end", date1)
            jObj.put("dateRecorded", date)
        }

        // An onset of X sets onsetDate to trimmed X and period to {start: trimmed X, end: trimmed
        // X}.
        if (resource.has("onsetDateTime")) {
            val date = resource.getString("onsetDateTime").trimDateStr()
            jObj.put("onsetDate", date)
            val dperiod = JSONObject()
            dperiod.put("start", date)
            dperiod.put("end", date)
            jObj.put("period", dperiod)
        }

        // A top-level dateRecorded string replaces any range object set above, so dateRecorded
        // ends up as either an object or a plain string.
        if (resource.has("dateRecorded")) {
            var date = resource.getString("dateRecorded").trimDateStr()
            jObj.put("dateRecorded", date)
        }

        // A non-null billable period from LighthouseUtils overrides the onset-based period set
        // above.
        val period = utils.getBillablePeriod(resource)
        if (period != null)
            jObj.put("period", period)

        // Despite its name this is an object: it holds only a code key, and stays empty ({}) when
        // the resource has no code.
        val codesArray = JSONObject()

        jObj.putObject("code", resource)

        // The raw code object replaces whatever putObject stored under the same key just above.
        if (resource.has("code")) {
            val code: JSONObject = resource.getJSONObject("code")
            jObj.put("code", code)
            codesArray.put("code", code)
        }

        val careService = api.getCurrentCareService()
        // sourceId is the current care service's id, or "Unknown" when the Api reports no current
        // care service.
        if (careService == null ||
                jObj.put("sourceId", careService.id) == null)
            jObj.put("sourceId", "Unknown")

        if (api.isVerbose()) {
            Log.d("verbose", "jObj=" + jObj)
            Log.d(TAG, "LighthouseConditionParser")

        }

        jObj.put("codesArray", codesArray)

        if (api.isVerbose()) {
            Log.d("verbose", "codesArray=" + codesArray)
            Log.d(TAG, "codesArray=" + codesArray)

        }


        return jObj
    }

    /**
     * Returns the first entry's resource paired with its parsed form, or null when there are no
     * entries or that entry lacks a resource.
     */
    fun parseCodes(linkEntries: LinkEntries): Pair<JSONObject, JSONObject>? {

        val length = linkEntries.entries.length()
        for (i in 0 until length) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + "method=parseCodes() i=" + i)
                Log.d(TAG, TAG + "method=parseCodes() i=" + i)
            }

            val entry = linkEntries.entries.getJSONObject(i)
            if (entry == null) continue

            // A missing resource ends the whole scan with null instead of moving on to the next
            // entry.
            if (!entry.has("resource")) {
                if (api.isVerbose()) {
                    Log.d("verbose", TAG + " method=parseCodes() no resource found in entry i=" + i)
                    Log.d(TAG, " method=parseCodes() no resource found in entry i=")
                }
                return null
            }

            val resource = entry.getJSONObject("resource")
            val parser = LighouseConditionParser(api)

            val parsed = parser.parse(resource)
            // Because parse here never returns null, the loop ends on its first entry either way.
            if (parsed != null) return Pair(resource, parsed)

        }
        return null
    }
}
