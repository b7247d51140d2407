/*
 * Parses one medication order and checks it for an id. It then scans originalMap for a medication
 * statement with the same medicationReference.reference whose dateAsserted equals the order's
 * dateWritten, after both pass through trimDateStr. If no statement matches, the order is recorded
 * as a standalone object. A merge writes only into the stored statement and adds nothing to
 * healthObjects or codes. The scan sees only statements already in originalMap, so a statement
 * handled after its order is never merged.
 */
package com.valdanix.android.hxservices.lighthouse.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.lighthouse.parser.LighthouseMedicationOrderParser

import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

/**
 * Stores an order as its own object, or folds it into a medication statement already in
 * originalMap that was asserted on the day it was written and refers to the same medication.
 */
class LighthouseMedicationOrderHandler(val api: Api, val resource: JSONObject,
    val originalMap: MutableMap<String, JSONObject>) {
    private var TAG: String = "LighthouseMedicationOrderHandler"

    @Throws(JSONException::class)
    fun handle() {
        if (api.isVerbose()) {
            Log.d("verbose", TAG+" parse()");
            Log.d(TAG, TAG+" parse()");
        }
        var parser = LighthouseMedicationOrderParser(api)
        var result = parser.parse(resource)
        if (result != null) {
            if (api.isVerbose()) {
                Log.d("verbose", result.toString())
                Log.d(TAG, result.toString())
            }
            if (!result.has("id")) {
                if (api.isVerbose()) {
                    Log.d("verbose", "returing id is null for "+result)
                    Log.d(TAG, "returing id is null for "+result)
                }
                return;
            }
            var healthObjects = api.getDataManager().getJSONArray("healthObjects")
            // getString throws JSONException when dateWritten is absent, so an order with an id
            // but no dateWritten aborts handle() before any store is written.
            var dateWrittenStr = result.getString("dateWritten").trimDateStr()
            // This is null when the order has no medicationReference object or no reference inside
            // it. A null reference never matches, so such an order always takes the standalone
            // path.
            var reference = result.optJSONObject("medicationReference")?.optString("reference", null)
            var foundUpdate = false;
            var objectForWeb = JSONObject()
            var id = result.getString("id")
            // The merge is tried only when this order's id is not yet in originalMap; an id
            // already stored goes straight to the standalone path.
            if (!originalMap.containsKey(id)) {
                // merge the order into a medication statement of the same medication reference
                // asserted on the same date
                for ((key, value) in originalMap) {
                    println("$key = $value")
                    // Every entry visited before a match must carry resourceType, since getString
                    // throws on a missing key; entries of other types are skipped.
                    var resourceType = value.getString("resourceType")
                    value.getString("id")
                    if (resourceType.lowercase(Locale.getDefault()) == "medicationstatement" && value.has("dateAsserted")) {
                        var dateAsserted = value.getString("dateAsserted")
                        dateAsserted = dateAsserted.trimDateStr()
                        // For example, an order matches when its reference equals the statement's
                        // and its trimmed dateWritten equals the statement's trimmed dateAsserted.
                        // With equal references but different trimmed dates, the scan moves on to
                        // the next entry.
                        if (dateAsserted == dateWrittenStr && reference != null
                            && reference == value.optJSONObject("medicationReference")?.optString("reference", null)) {
                            foundUpdate = true
                            // Each field the order carries replaces the statement's value in
                            // place. As a result, the raw statement object held in originalMap now
                            // shows the order's prescriber, status, medicationReference and
                            // dosageInstruction.
                            if (result.has("prescriber")) {
                                value.remove("prescriber")
                                value.put("prescriber", result.getJSONObject("prescriber"))
                            }
                            if (result.has("status")) {
                                value.remove("status")
                                value.put("status", result.getString("status"))
                            }
                            if (result.has("medicationReference")) {
                                value.remove("medicationReference")
                                value.put("medicationReference", result.getJSONObject("medicationReference"))
                            }
                            if (result.has("dosageInstruction")) {
                                value.remove("dosageInstruction")
                                value.put("dosageInstruction", result.getJSONArray("dosageInstruction"))
                            }
                            // Only the first matching statement, in the map's iteration order, is
                            // updated.
                            break;
                        }
                    }
                }
            }
            if (!foundUpdate) {
                healthObjects.put(result)
                objectForWeb.put("id",id)
                objectForWeb.putValue("resourceType", resource)
                originalMap.put(id, resource)
                if (result.has("dosageInstruction")) {
                    var dosageArray = result.getJSONArray("dosageInstruction")
                    if (dosageArray != null && dosageArray.length() > 0) {
                        // A route entry is added only when dosageInstruction is a non-empty array.
                        // An empty array leaves the web object with just id and resourceType.
                        objectForWeb.putObject("route", result)
                    }
                }
                if (api.isVerbose()) {
                    Log.d("verbose", "sending to web " + objectForWeb)
                    Log.d(TAG, "sending to web " + objectForWeb)
                }
                var internalDataManager = api.getInternalDataManager()
                var codeObjects = internalDataManager.getJSONObject("codes")
                codeObjects.put(id, objectForWeb)
            }
        }
    }
}
