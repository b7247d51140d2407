/*
 * Turns one allergy JSON object into an AllergyIntolerance, or returns null when a required field
 * is absent. create reads the flat string fields, the recorded date (passed through trimDateStr),
 * a coding object, the nested reaction array and an optional lookup object. It asks the api's
 * helpers for the source id, provider and organization. Verbose messages depend on api.isVerbose
 * and go to both the "verbose" tag and TAG. Only id, resourceType, status, recordedDate, coding,
 * type, text, shortText and deduplicationKey are required; criticality, reactions, provider,
 * organization, source id and lookup may be null.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.AllergyIntolerance
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Reaction
import com.valdanix.android.hxservices.public_models.common.Text
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Keeps no state between calls apart from api, so each result comes only from the given obj and
 * the api helpers.
 */
class AllergyIntoleranceFactory(val api: Api) {
    private val TAG = "AllergyIntoleranceFactory"
    /**
     * A missing required key gives null, but a key that is present with the wrong JSON type makes
     * getJSONObject or getJSONArray throw JSONException out of this method. For example, coding
     * given as a string, or reaction given as an object, both throw.
     */
    fun create(obj: JSONObject): HealthObject? {
        api.apply {
            if (isVerbose) {
                Log.d("verbose",  "building allergy")
                Log.d(TAG,  "building allergy")
            }
        }
        // Each optional field checks has() before getString, so an absent key becomes null instead
        // of a JSONException; the nulls are all checked together at the end.
        val id            = if (obj.has("id")) { obj.getString("id")} else null
        val status            = if (obj.has("status")) { obj.getString("status")} else null
        val criticality            = if (obj.has("criticality")) { obj.getString("criticality")} else null
        val resourceType = if (obj.has("resourceType") ) { obj.getString(
            "resourceType") } else null

        // resourceDate ends up as the trimDateStr result, not the raw string. It stays null when
        // recordedDate is absent, and that alone makes create return null.
        var resourceDate: String? = null
        if (obj.has("recordedDate") ) {
            resourceDate = obj.getString("recordedDate")
            val dateStr = resourceDate.trimDateStr()
            api.apply {
                if (isVerbose) {
                    Log.d("verbose", "found recordedDate")
                    Log.d(TAG, "found recordedDate")
                }
            }
            // this period is built but not passed on
            val period = DatePeriod()
            period.start = dateStr
            period.end = dateStr

            resourceDate = dateStr
        }

        val type = if (obj.has ("type") ) { obj.getString("type") } else null

        // The source id is resolved first because the provider and organization lookups both take
        // it as an argument. It is not part of the required-field check here, so a null source id
        // still yields an allergy.
        val sourceId = api.epicApi.getSourceId(obj)

        val text = if (obj.has("text") ) { obj.getString( "text")} else null
        var shortText = if (obj.has("shortText") ) { obj.getString("shortText")} else null
        if (shortText == null && obj.has("shortText")) {
            shortText = obj.getString("shortText")
        }
        var deduplicationKey = if (obj.has("deduplicationKey") )
        {


            obj.getString("deduplicationKey")}
        else null

        if (deduplicationKey == null && obj.has("deduplicationKey")) {
            deduplicationKey = obj.getString("deduplicationKey")
        }

        // coding is non-null whenever the key exists, even if code, system and display are all
        // absent. So an empty coding object passes the required check with an all-null Coding.
        val coding = if (obj.has("coding")) {
            val codingObj = obj.getJSONObject("coding")
            val code = if (codingObj.has("code") ) { codingObj.getString("code") } else null
            val system = if (codingObj.has("system") ) { codingObj.getString("system") } else null
            val display = if (codingObj.has("display") ) { codingObj.getString("display") } else null
            Coding(system,code,display)
        } else null

        val valdanixProvider = api.epicApi.getValdanixProvider(obj,sourceId)
        val valdanixOrganization = api.epicApi.getValdanixOrganization(obj,sourceId)


        // reactions stays null, not empty, unless at least one entry survives the filter below. An
        // allergy with no usable reactions therefore carries reaction = null.
        var reactions: MutableList<Reaction>? = null
        if (obj.has("reaction")) {
            api.apply {
                if (isVerbose) {
                    Log.d("verbose", "found reaction")
                    Log.d(TAG, "found reaction")
                }
            }

            val reactionArray = obj.getJSONArray("reaction")
            // For an empty array length() is 0, so the range 0..-1 has no elements and the loop
            // body never runs.
            for (index in 0.. reactionArray.length()-1) {
                val theReactionRaw = reactionArray.getJSONObject(index)

                val certainty = if (theReactionRaw.has("certainty")) {
                    theReactionRaw.getString("certainty")
                } else {
                    null
                }
                // onset is optional for each reaction; when present it goes through trimDateStr
                // the same way recordedDate does.
                var onsetDate = if (theReactionRaw.has("onset") ) {
                    theReactionRaw.getString("onset")
                } else {
                    null
                }
                if (onsetDate != null) {
                    onsetDate = onsetDate!!.trimDateStr()
                }
                // note must be a JSON object; only its text member is used, and an object without
                // text leaves note null.
                val noteOBJ = if (theReactionRaw.has("note") ) {
                    theReactionRaw.getJSONObject("note")
                } else {
                    null
                }
                val note = if (noteOBJ != null && noteOBJ.has("text") ) {
                    val noteText = noteOBJ.getString("text")
                    val noteTextObj = Text()
                    noteTextObj.text = noteText
                    noteTextObj
                } else null
                // a reaction is kept only if it has at least one manifestation with text
                var manifestations: MutableList<Text>?  = null
                if (theReactionRaw.has("manifestation")) {
                    val theManifestationsRaw = theReactionRaw.getJSONArray(
                        "manifestation")
                    // Manifestation entries without text are skipped one by one, so an array
                    // holding one entry with text and one empty entry yields a single
                    // manifestation.
                    for (index2 in 0.. theManifestationsRaw.length()-1) {
                        val manifest = theManifestationsRaw.getJSONObject(index2)
                        if (manifest.has("text")) {
                            val manifestText = Text()
                            manifestText.text = manifest.getString("text")
                            if (manifestations == null) {
                                manifestations = mutableListOf()
                            }
                            manifestations!!.add(manifestText)
                        }
                    }
                }
                if (manifestations != null) {
                    if (reactions == null) {
                        reactions = mutableListOf()
                    }
                    // Each kept reaction carries its own certainty, onset and note, any of which
                    // may be null; only its manifestation list is sure to be non-empty.
                    reactions!!.add(Reaction(certainty = certainty,onset = onsetDate, manifestation = manifestations,note = note))
                }
            }

        }

        // When the lookup object is present, type and url are read with getString and no has()
        // check. A missing member therefore throws JSONException out of create instead of
        // producing null.
        val lookup = if (obj.has("medlineLookup")) {
            val medlineLookupObj = obj.getJSONObject("medlineLookup")
            var type = medlineLookupObj.getString("type")
            var url = medlineLookupObj.getString("url")
            MedlineLookup(type,url)
        } else null


        if (api.isVerbose) {
            Log.d("verbose",  "creating allergyIntolerance from${obj}")
            Log.d(TAG,  "creating allergyIntolerance from${obj}")
        }
        // Example: an object with every required key but no reaction array and no criticality
        // builds an allergy with reaction = null and criticality = null. The same object without
        // shortText returns null instead.
        if (id != null && resourceType != null && status != null && resourceDate != null
                && coding != null
                && type != null && text != null && shortText != null && deduplicationKey != null) {

            val allergy2 = AllergyIntolerance( id = id, sourceId = sourceId, resourceType =  resourceType, recordedDate = resourceDate,
                    status = status,  provider = valdanixProvider,
                    organization = valdanixOrganization,  coding = coding,  deduplicationKey = deduplicationKey, type = type, text = text, shortText = shortText,reaction = reactions,criticality =  criticality, medlineLookup = lookup)

            api.apply {
                if (isVerbose) {
                    Log.d("verbose",  "created allergy")
                    Log.d(TAG,  "created allergy")
                }
            }
            return allergy2
        }  else {
            // Failures are logged whether or not verbose mode is on, without the input object.
            Log.d(
                "verbose",
                "$TAG the error creating AllergyIntolerance instance\n one of id,resourceType,recordedDate,coding\ntype, text,shortText,deduplicationKey was null"
            )
            Log.d(
                TAG,
                "error creating AllergyIntolerance instance\n one of id,resourceType,recordedDate,coding\ntype, text,shortText,deduplicationKey was null"
            )
            return null
        }

    }
}
