/*
 * Turns one condition JSON object into a Condition, or returns null when a required field is
 * absent. create first collects optional warnings with their translation maps. It then reads the
 * statuses, a date period that defaults to CommonConstants.beginningOfTime, the flat string fields
 * and a coding object. It asks the api's helpers for the source id, provider and organization, and
 * the source id is needed for the other two. api.isVerbose controls logging and also changes which
 * warnings are kept. id, resourceType, coding, type, sourceId, text, shortText and
 * deduplicationKey are required.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Keeps no state between calls apart from api; each result comes from the given obj and the api
 * helpers.
 */
class ConditionFactory(val api: Api) {
    private val TAG = "ConditionFactory"

    /**
     * A missing required key gives null, but a present key of the wrong JSON type makes the
     * getJSON calls throw JSONException out of create. Examples are a period, coding or warning
     * entry that is not an object, or warnings that is not an array.
     */
    fun create(obj: JSONObject): HealthObject? {
        api.apply {
            if (isVerbose) {
            Log.d(
                "verbose",
                "$TAG decoding from HealthObject JSON building condition create(obj: JSONObject,serverCodeObject:JSONObject)"
            )
                Log.d(TAG,  "building condition")
            }
        }


        // warnings is non-null as soon as the key exists, even if every entry is skipped. An empty
        // warnings array therefore passes an empty list to the Condition, while an absent key
        // passes null.
        var warnings: MutableList<Warning>? = null

        // Only id reads its key from OutputModelConstants; every other key in this method is a
        // string literal.
        val id            = if (obj.has(OutputModelConstants.id)) { obj.getString(OutputModelConstants.id)} else null
        if (obj.has("warnings")) {
            warnings = mutableListOf()
            val warningsArray =  obj.getJSONArray("warnings")
            for (index in 0 .. warningsArray.length()-1) {
                val warnObj = warningsArray.getJSONObject(index)
                val code = if (warnObj.has("code") ) { warnObj.getString("code") } else null
                val text = if (warnObj.has("text") ) { warnObj.getString("text") } else null
                val type = if (warnObj.has("type") ) { warnObj.getString("type") } else null
                val lastUpdated = if (warnObj.has("lastUpdated") ) { warnObj.getString("lastUpdated") } else null
                var translation: Translation? = null
                if (warnObj.has("translation")) {
                    val translationObj = warnObj.getJSONObject("translation")
                    val map = mutableMapOf<String,String>()
                    val keysItr = translationObj.keys()
                    while (keysItr.hasNext()) {
                        val key = keysItr.next()
                        val value = translationObj.getString(key)
                        map.put(key,value)
                    }
                    // An empty translation object leaves translation null rather than producing an
                    // empty Translation.
                    if (map.count() > 0 ) {
                        translation = Translation(map)
                    }
                }

                // warnings without text are skipped; a missing code only skips them in verbose mode
                if ( text == null || (code == null && api.isVerbose) ) {
                    // These skip messages are written even when verbose mode is off, and they
                    // include the whole warning object.
                    Log.d("verbose", "not adding warning, missing one of text, code" + warnObj )
                    Log.d(TAG, "not adding warning, missing one of text,code, " + warnObj)
                } else {
                    if (api.isVerbose) {
                        Log.d("verbose", "$TAG creating Warning from " + warnObj)
                        Log.d("verbose",  " creating Warning from " + warnObj)
                    }

                    // With verbose mode off, code can be null here, so a kept Warning may carry a
                    // null code.
                    val newWarning = Warning(text,code,type,lastUpdated,translation)
                    warnings.add(newWarning)
                }



            }
        }

        val verificationStatus = if (obj.has("verificationStatus") ) { obj.getString("verificationStatus")} else null
        // clinicalStatus is read first, and a status key overrides it when present. For example,
        // clinicalStatus "a" with status "b" gives resourceStatus "b". Neither key is required, so
        // resourceStatus may be null.
        var resourceStatus = if (obj.has("clinicalStatus") ) {
            obj.getString("clinicalStatus")
        } else null

        if (obj.has("status") ) {
            resourceStatus = obj.getString("status")
        }

        val resourceType = if (obj.has("resourceType") ) { obj.getString("resourceType")} else null

        // Without a period key, or with a period object that has neither start nor end, both
        // bounds stay at CommonConstants.beginningOfTime. The Condition therefore always receives
        // a non-null period object.
        var resourceDatePeriod = DatePeriod()
        resourceDatePeriod.start = CommonConstants.beginningOfTime
        resourceDatePeriod.end = CommonConstants.beginningOfTime

        // a period with only one bound uses it for both
        if (obj.has("period") ) {
            val periodOBJ = obj.getJSONObject("period")
            var didProvideStart = false
            var didProvideEnd = false
            if (periodOBJ.has("start") ) {
                resourceDatePeriod.start = periodOBJ.getString("start")
                didProvideStart = true
            }

            if (periodOBJ.has("end") ) {
                resourceDatePeriod.end = periodOBJ.getString("end")
                didProvideEnd = true
            }
            // Example: a period holding only end "E" sets end to "E" with didProvideEnd true and
            // didProvideStart false, so start is copied from end and both read "E".
            if (!didProvideStart && didProvideEnd) {
                resourceDatePeriod.start = resourceDatePeriod.end
            }
            if (!didProvideEnd && didProvideStart) {
                resourceDatePeriod.end = resourceDatePeriod.start
            }

        }

        val type = if (obj.has("type") ) { obj.getString("type") } else null

        // Unlike the allergy path, a null source id here makes create return null, because
        // sourceId is part of the required check.
        val sourceId = api.epicApi.getSourceId(obj)

        val text = if (obj.has("text") ) { obj.getString( "text")} else null
        var shortText = if (obj.has("shortText") ) { obj.getString("shortText")} else null
        if (shortText == null && obj.has("shortText")) {

            shortText = obj.getString("shortText")
        }
        val deduplicationKey = if (obj.has("deduplicationKey") ) { obj.getString("deduplicationKey")} else null

        // An empty coding object still yields a non-null Coding with all fields null and passes
        // the required check below.
        val coding = if (obj.has("coding")) {
            val codingObj = obj.getJSONObject("coding")
            val code = if (codingObj.has("code") ) { codingObj.getString("code") } else null
            val system = if (codingObj.has("system") ) { codingObj.getString("system") } else null
            val display = if (codingObj.has("display") ) { codingObj.getString("display") } else null
            Coding(system,code,display)
        } else null

        val valdanixProvider = api.epicApi.getValdanixProvider(obj,sourceId)
        val valdanixOrganization = api.epicApi.getValdanixOrganization(obj,sourceId)

        // When the lookup object is present, type and url are read with getString and no has()
        // check. A missing member throws JSONException out of create rather than giving null.
        val lookup = if (obj.has("medlineLookup")) {
            val medlineLookupObj = obj.getJSONObject("medlineLookup")
            var type = medlineLookupObj.getString("type")
            var url = medlineLookupObj.getString("url")
            MedlineLookup(type,url)
        } else null

        api.apply {
            if (isVerbose) {
                Log.d("verbose",  "creating condition from$obj")
                Log.d(TAG,  "creating condition from$obj")
            }
        }
        // Example: an object with every required key but no period, status or warnings builds a
        // Condition whose period starts and ends at beginningOfTime, with clinicalStatus null and
        // warnings null.
        if (id != null && resourceType != null && coding != null &&
                type != null && sourceId != null
                && text != null && shortText != null && deduplicationKey != null) {

            // dateRecorded and onsetDate are always null. The condition's dates travel only in period.
            val condition = Condition(id = id, sourceId = sourceId,
            clinicalStatus = resourceStatus, verficationStatus = verificationStatus, resourceType = resourceType,
            dateRecorded = null, onsetDate = null,  period = resourceDatePeriod, provider = valdanixProvider,
                organization = valdanixOrganization,coding = coding,type = type,text = text,shortText = shortText,
                    deduplicationKey = deduplicationKey, warnings = warnings,medlineLookup = lookup)
            api.apply {
                if (isVerbose) {
                    Log.d("verbose",  "created condition")
                    Log.d(TAG,  "created condition")
                }
            }
            return condition
        }  else {
            // This failure log is written regardless of verbose mode and does not include the
            // input object.
            Log.d(
                "verbose",
                "$TAG error creating Condition instance\n one of id,resourceType,dateRecorded,coding\ntype,sourceid, text,shortText,deduplicationKey was null"
            )
            Log.d(
                TAG,
                "error creating Condition instance\n one of id,resourceType,dateRecorded,coding\ntype,sourceid, text,shortText,deduplicationKey was null"
            )
            return null
        }

    }

}
