/*
 * Turns one allergy record into an AllergyIntolerance health object, or returns null when a
 * required piece is missing. The create method reads fields from three JSON sources: the resource
 * object, the server wrapper, and the wrapper's nested "decodedObject". It then adds a care
 * service id and a provider, both obtained through api.epicApi. All parsing runs first and all
 * required-field checks run afterwards, so malformed optional data can throw before a missing id
 * is noticed.
 */
package com.valdanix.android.hxservices.epic.factories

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

import org.json.JSONArray
import org.json.JSONObject

class AllergyFactory(var api: Api) {
    private val TAG = "AllergyFactory"
    /**
     * Returns null when id, text, shortText, coding, type, recordedDate (through period), status,
     * deduplicationKey, resourceType or provider is absent. Criticality, reactions and
     * medlineLookup may stay null. It throws a JSONException when a present "reaction", "note",
     * "manifestation", "coding" or "medlineLookup" key does not hold the expected array or object.
     */
    fun create(obj: JSONObject, serverObject: JSONObject) : HealthObject?{
        if (api.isVerbose){
            Log.d("verbose"," building allergy create(obj: JSONObject,serverObject:JSONObject)")
            Log.d(TAG,"building allergy")}
        val id = if (obj.has("id")){obj.getString("id")} else{null}
        // This read is unguarded, so a wrapper without a "decodedObject" object throws here before
        // any field is validated.
        val decodedObject = serverObject.getJSONObject("decodedObject")
        val status = if (obj.has("status")){obj.getString("status")} else {null}
        val criticality = if (obj.has("criticality")){obj.getString("criticality")} else {null}
        val resourceType = if (obj.has("resourceType")){obj.getString("resourceType")} else {null}
        var recordedDate: String? = null
        var period: DatePeriod? = null

        // The record date is the only source of the period. Without "recordedDate" the period
        // stays null and the method later returns null. When the key is present, start and end
        // both take the trimmed date, giving a single-point period.
        if (obj.has("recordedDate")){
            val recDate = obj.getString("recordedDate")
            recordedDate = recDate.trimDateStr()
            if (api.isVerbose){
                Log.d("verbose","found recordedDate")
                Log.d(TAG,"found recordedDate")}
            period = DatePeriod()
            period?.start = recordedDate
            period?.end = recordedDate
        }
        var type: String? = null
        if (serverObject.has("type")){type = serverObject.getString("type")}
        // sourceId falls back to "Unknown" when there is no care service. The let block ends in an
        // assignment and so yields Unit, which means the run branch fires only when careService
        // itself is null.
        val careService = api.epicApi.getCareService()
        var sourceId = ""
        careService?.let {
            sourceId = it.id
        }?: run {
            sourceId = "Unknown"
        }
        var text: String? = null
        if (decodedObject.has("text")){text = decodedObject.getString("text")}
        var shortText: String? = null
        if (decodedObject.has("shortText")){shortText = decodedObject.getString("shortText")}
        var deduplicationKey: String? = null
        if (decodedObject.has("deduplicationKey")){deduplicationKey = decodedObject.getString("deduplicationKey")}

        // coding is non-null whenever serverObject has a "coding" object, even if code, system and
        // display are all absent. The later null check therefore tests only for the key, not for
        // its content.
        var coding: Coding? = null
        if (serverObject.has("coding")){
            val codingObj = serverObject.getJSONObject("coding")
            val code = if (codingObj.has("code")) codingObj.getString("code") else null
            val system = if (codingObj.has("system")) codingObj.getString("system") else null
            val disp = if (codingObj.has("display")) codingObj.getString("display") else null
            coding = Coding(system,code,disp)
        }
        // The provider is resolved from the resource object and sourceId before validation; a null
        // result makes create return null at the final gate.
        val provider = api.epicApi.getEmrProvider(obj,sourceId)

        // reactions stays null rather than empty when there is no "reaction" array or when no
        // entry has a manifestation with text.
        var reactions: MutableList<Reaction>? = null
        if (obj.has("reaction")) {
            if (api.isVerbose) {
                Log.d("verbose", "found reaction")
                Log.d(TAG, "found reaction")
            }
            val reactionArray: JSONArray = obj.getJSONArray("reaction")
            for (i in 0 until reactionArray.length()) {
                val reactions_obj = reactionArray.getJSONObject(i)
                val certainty = if (reactions_obj.has("certainty")) reactions_obj.getString("certainty") else null
                var onset: String? = null
                if (reactions_obj.has("onset")) {
                    val rawDate = reactions_obj.getString("onset")
                    onset = rawDate.trimDateStr()
                }
                var note: Text? = null
                if (reactions_obj.has("note")) {
                    val noteObj = reactions_obj.getJSONObject("note")
                    if (noteObj.has("text")) {
                        note = Text()
                        note.text = noteObj.getString("text")
                    }
                }
                // reactions without any manifestation text are skipped
                val mani: MutableList<Text>? = if (reactions_obj.has("manifestation")) {
                    val maniArray = reactions_obj.getJSONArray("manifestation")
                    var mani: MutableList<Text>? = null
                    // The list is created lazily on the first entry carrying "text". For example,
                    // [{"coding":{}},{"text":"Hives"}] yields a one-element list, while [] or
                    // entries without text leave it null, and the reaction is dropped.
                    for (i in 0 until maniArray.length()) {
                        val indexObj = maniArray.getJSONObject(i)
                        if (indexObj.has("text")) {
                            val text = Text()
                            text.text = indexObj.getString("text")
                            mani = mani ?: mutableListOf()
                            mani.add(text)
                        }
                    }
                    mani
                } else {
                    null
                }
                if (mani != null) {
                    reactions = reactions ?: mutableListOf()
                    reactions.add(Reaction(certainty, onset, mani, note))
                }
            }
        }

        // A medlineLookup object must hold both "type" and "url". If either is missing, the call
        // throws instead of leaving medlineLookup null.
        var medlineLookup: MedlineLookup? = null
        if (decodedObject.has("medlineLookup")) {
            val medlineLookupObj = decodedObject.getJSONObject("medlineLookup")
            medlineLookup = MedlineLookup(medlineLookupObj.getString("type"), medlineLookupObj.getString("url"))
        }

        if (api.isVerbose){
            Log.d("verbose","creating allergyIntolerance from"+ obj)
            Log.d(TAG,"creating allergy from"+ obj)
        }

        // The checks run in a fixed order and return at the first missing field, so the verbose
        // log names only that first field.
        if (id == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG+ " id is null")
                Log.d(TAG, "creating allergy from" + obj)
            }
            return null
        }
        if (text == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG + " text is null")
                Log.d(TAG,"creating allergy from"+ obj)
            }
            return null
        }
        if (shortText == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG + " shortText is null")
                Log.d(TAG,"creating allergy from"+ obj)
            }
            return null
        }
        Log.d("verbose","checking coding")
        if (coding == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG + " the coding is null")
                Log.d(TAG,"creating allergy from"+ obj)
            }
            return null
        }
        if (type == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG + " type is null")
                Log.d(TAG,"creating allergy from"+ obj)
            }
            return null
        }
        if (period == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG + " period is null")
                Log.d(TAG,"creating allergy from"+ obj)
            }
            return null
        }
        if (status == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG + " status is null")
                Log.d(TAG,"creating allergy from"+ obj)
            }
            return null
        }
        if (deduplicationKey == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG + " deduplicationKey is null")
                Log.d(TAG,"creating allergy from"+ obj)
            }
            return null
        }
        if (resourceType == null){
            if (api.isVerbose) {
                Log.d("verbose", TAG + " resourceType is null")
                Log.d(TAG,"creating allergy from"+ obj)
            }
            return null
        }

        if (api.isVerbose){
            Log.d("verbose",
                    "$TAG id=$id, resourceType=$resourceType, status=$status,recordedDate=$recordedDate, code=$coding " +
                            "type=$type sourceId=$sourceId text=$text shortText=$shortText")
            Log.d(TAG,"creating allergy from"+ obj)
        }
        // This last gate runs after the verbose summary and, unlike the earlier checks, logs even
        // when verbose output is off.
        if (provider == null || recordedDate == null) {
            Log.d(
                "verbose",
                "$TAG error creating AllergyIntolerance instance\n" +
                        " one of id,resourceType,recordedDate,coding\ntype,sourceid, text,shortText,deduplicationKey" +
                        " was null"
            )
            Log.d(
                TAG,
                "error creating " +
                        "AllergyIntolerance instance\n one of id,resourceType,recordedDate,coding\n" +
                        "type,sourceid, text,shortText,deduplicationKey was null"
            )
            return null
        }
        // Arguments are positional and must follow the AllergyIntolerance constructor order; the
        // value after provider is null for every record.
        val allergyIntolerance = AllergyIntolerance(id, sourceId, resourceType, recordedDate, status,
            provider, null, coding, deduplicationKey, type, text, shortText, reactions, criticality, medlineLookup)
        if (api.isVerbose){
            Log.d("verbose","created allergy")
            Log.d(TAG,"created allergy")}
        return allergyIntolerance
    }

}
