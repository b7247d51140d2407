/*
 * Turns one observation resource JSON and its companion server object into an Observation model,
 * or null when a required piece is missing. create reads id, status, resourceType, dates, values,
 * interpretation and reference ranges from the raw resource. It reads LOINC ids, text, position
 * and the Medline lookup from the server object's "decodedObject". Reference ranges are built only
 * when decodedObject carries a loincId, because each bound is resolved through getValueAndUnit
 * with that id. All fields are parsed first, then a chain of null checks decides the result, and
 * extra logging is gated by api.isVerbose().
 */
package com.valdanix.android.hxservices.epic.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.getComponentValueQuantity
import com.valdanix.android.hxservices.getValueAndUnit
import com.valdanix.android.hxservices.getValueQuantity
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.private_models.RangeObject
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.labs.Interpretation
import com.valdanix.android.hxservices.public_models.labs.ReferenceRange
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.ibb.util.Constants
import org.json.JSONObject

/**
 * Holds no per-call state besides api, so one instance can serve repeated create calls; api
 * supplies the verbose flag and, through epicApi.getCareService(), the id stored as sourceId,
 * falling back to "Unknown".
 */
class ObservationFactory(api: Api) {

    var api = api
    private val TAG = "ObservationFactory"

    /**
     * Returns null when a required field is absent, but any JSON access that throws surfaces as a
     * JSONException instead, for example when serverObject has no "decodedObject".
     */
    fun create(obj: JSONObject,serverObject:JSONObject):HealthObject?{
        if(api.isVerbose()) {
            Log.d("verbose", " building allergy create(obj: JSONObject,serverObject:JSONObject)");
            Log.d(TAG, "building allergy")
        }

        //id stuff
        var id = if(obj.has("id")) obj.getString("id") else null
        if(id == "TasLnUgc4VDoX2znH08gdN2ybTe8UqRcFyrm--J3KFrxsz2oBslaGtwtTrvBXSFLyB") Log.d("obs","found")
        if(id == "ThxOCtioBkSHlIUZkybjy5lYppIGDXqusjxJV.7xbygTxsp2-Pc6I3uF8gz.Y-hpkB") Log.d("tag","tesst")
        //hxservices info
        val decodedObject = serverObject.getJSONObject("decodedObject");
        //service id  stuff
        val sourceId = api.epicApi.getCareService()?.id ?: "Unknown";
        //status stuff
        val status = if(obj.has("status")) obj.getString("status") else null
        //resource type stuff
        val resourceType = if(obj.has("resourceType")) obj.getString("resourceType") else null
        //date stuff
        var effectiveDateTime: String? = null
        var date:String? = null
        // Both forms are kept: the raw effectiveDateTime is required and passed as-is, and date is
        // its trimDateStr form; a missing effectiveDateTime makes create return null further down.
        if(obj.has("effectiveDateTime")){
            effectiveDateTime = obj.getString("effectiveDateTime")
            date = obj.getString("effectiveDateTime").trimDateStr()
            if(api.isVerbose()) {
                Log.d("verbose", "found effectiveDateTime")
                Log.d(TAG, "found effectiveDateTime")
            }
        }
        var issuedDate:String? = null
        // issued is optional; when it is absent issuedDate stays null and is still passed to
        // Observation.
        if(obj.has("issued")) {
            issuedDate =  obj.getString("issued").trimDateStr()
            if(api.isVerbose()) {
                Log.d("verbose", "found issued")
                Log.d(TAG, "found issued")
            }
        }

         //HealthObject type stuff

        var hxLoincId: String? = null
        var loincId: String? = null
        // loincId comes from the server's decodedObject, not the raw resource; it gates
        // reference-range parsing below and is required for a non-null result.
        if(decodedObject.has("loincId")){
            loincId = decodedObject.getString("loincId")
            Log.d("loinc","loincId=$loincId")
            if(loincId == "55284-4") Log.d(TAG,"loing is systolic and diastolic")
            // hxLoincId is read only when loincId is present, and stays null if it is absent.
            hxLoincId = if(decodedObject.has("hxLoincId")) decodedObject.getString("hxLoincId") else null
        }
        if(id == "TasLnUgc4VDoX2znH08gdN1oiZq.Am1CqP0blloDLoiXW0z5TZ20NL3CnutrIMetwB" ) Log.d("gag","sfds")
        //value things
        val singlevalueQuantity =  obj.getValueQuantity()
        var valQuantities: MutableList<ValueQuantity>? = null
        // valQuantities is null, not empty, when the resource has no single value; the valueString
        // fallback near the end relies on that null to decide whether to add a text value.
        if(singlevalueQuantity != null) {
            valQuantities = arrayListOf<ValueQuantity>()
            valQuantities.add(singlevalueQuantity)
        }

        // Component values are kept in their own list and passed to Observation separately from
        // valQuantities.
        val componetValueQuantity = obj.getComponentValueQuantity()
        //interpretation
        var interpretation:Interpretation? = null
        // An Interpretation is produced only when all of these hold: "interpretation" exists, its
        // coding array is non-empty, the first coding has "code", and the interpretation has
        // "text"; otherwise interpretation stays null and the observation is still built.
        if(obj.has("interpretation")){
            val interpretationJson = obj.getJSONObject("interpretation")
            if(api.isVerbose()) {
                Log.d("verbose", "found interpretation")
                Log.d(TAG, "found interpretation")
            }
            val interpretationText =  if(interpretationJson.has("text")) interpretationJson.getString("text") else null
            if(interpretationJson.has("coding")){
                val interpretationCodingArr = interpretationJson.getJSONArray("coding")
                if(interpretationCodingArr.length() > 0){
                    // Only the first coding entry is read; any later entries are ignored.
                    val interpretationCoding = interpretationCodingArr.getJSONObject(0)
                    var displayStr = if(interpretationCoding.has("display")) interpretationCoding.getString("display") else null

                    // A valueString is appended to the display after a colon, e.g. display "High"
                    // and valueString "see note" give "High:see note"; with no display the
                    // valueString alone is used.
                    if(obj.has("valueString")){
                        val val_extraStr = obj.getString("valueString")
                        displayStr = if(displayStr != null) displayStr + ":" +val_extraStr else val_extraStr
                    }
                    val system = if(interpretationCoding.has("system")) interpretationCoding.getString("system") else null
                    if(interpretationCoding.has("code")) {
                        val codeStr = interpretationCoding.getString("code")

                        if (interpretationText != null) {
                            interpretation = Interpretation(code = codeStr, system = system, display = displayStr, text = interpretationText)
                        }
                    }
                }
            }
        }

        //text, short text
        val text = if(decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if(decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        // position defaults to 0 when decodedObject has no position key.
        val position = if(decodedObject.has(OutputModelConstants.position)) decodedObject.getInt(OutputModelConstants.position) else 0

        loincId?.let{
            when(it){
                    "8462-4" ->
                    {
                    Log.d("Tab", "sdfsd")}
                    "8480-6" ->
                    {
                    Log.d("Tab", "sdfsd")}
                    "55294-4" -> {
                    Log.d("Tab", "sdfsd")}
            }
        }
        if(loincId == "2951-2"){
            Log.d("Tab", "sdfsd")
        }
        var referenceRangeArr: MutableList<ReferenceRange>? = null
        // referenceRangeArr stays null, not an empty list, when the key is missing or no entry
        // yields a range.
        if(obj.has("referenceRange")) {
            val ranges = obj.getJSONArray("referenceRange")
            if (api.isVerbose()) {
                Log.d("verbose", "found referenceRange")
                Log.d(TAG, "found referenceRange")
            }
            for (i in 0..ranges.length() - 1) {
                if(i == 1){
                    Log.d("tag","sdsd")
                }
                val referenceRange = ranges.getJSONObject(i)
                // Bounds are resolved through getValueAndUnit with the LOINC id, so without a
                // loincId every range entry is skipped.
                loincId?.let {
                    val low = referenceRange.getValueAndUnit(
                        loincId,
                        "low"
                    )
                    val high = referenceRange.getValueAndUnit(
                        loincId,
                        "high"
                    )
                    // An entry is kept only if getValueAndUnit yields a low bound or the entry has
                    // a "text" field; a high bound with no low bound and no text is dropped, and
                    // high is simply null when it is missing.
                    if (low != null) {
                        val referenceRangeItem = if (high != null) ReferenceRange(low, high) else ReferenceRange(low, null)
                        if (referenceRangeArr == null)
                            referenceRangeArr = arrayListOf()
                        referenceRangeArr.add(referenceRangeItem)
                    } else if(referenceRange.has("text")){
                        // no usable low value: keep the range as plain text
                        if (referenceRangeArr == null)
                            referenceRangeArr = arrayListOf()
                        val low_text = referenceRange.getString("text")
                        val low_low = RangeObject(
                            null,
                            null,
                            low_text,
                            null,
                            null,
                            Constants.RANGE_OBJECT_TYPE_TEXT
                        )
                        val reference = ReferenceRange(low_low, null)
                        referenceRangeArr.add(reference)
                    }
                }
            }
        }
        if(referenceRangeArr != null && referenceRangeArr.size > 1 ) {
            if (loincId == "2951-2") {
                Log.d("Tab", "sdfsd")
                Log.d("tww", "sdfs")
            }
        }

        //basic hxservice piece
        val type = if(serverObject.has("type")) serverObject.getString("type") else null
        val subType = if(decodedObject.has("subType")) decodedObject.getString("subType") else  null
        // Required fields are checked in this order: subType, effectiveDateTime, loincId, id,
        // type, resourceType; the first missing one returns null, and the verbose message names
        // it.
        if(subType == null){
            if(api.isVerbose()) {
                Log.d("verbose", "creating observation subType is null");
                Log.d(TAG, "creating observation subType is null");
            }
            return null
        }
        if(effectiveDateTime == null){
            if(api.isVerbose()) {
                Log.d("verbose", "error creating observation date is null")
                Log.d(TAG, "error creating observation date is null")
            }
            return null
        }
        // This is parsed before the loincId, id, type and resourceType checks, so a medlineLookup
        // lacking "type" or "url" throws even for an observation that would otherwise return null.
        val medline: MedlineLookup? = if(decodedObject.has("medlineLookup")){
            val medlineObj = decodedObject.getJSONObject("medlineLookup")
            val type = medlineObj.getString("type")
            val url = medlineObj.getString("url")
            MedlineLookup(type = type, url = url)
        }else
            null

        if(loincId == null){
            if(api.isVerbose()) {
                Log.d("verbose", TAG + " no loinc code from server " + decodedObject);
                Log.d(TAG, " no loinc code from server " + decodedObject);
            }
            return null
        }
        if(api.isVerbose()) {
            Log.d("verbose", "creating observation from" + obj);
            Log.d(TAG, "creating observation from" + obj);
        }
        if(id == null){
            if(api.isVerbose()) {
                Log.d("verbose", TAG+" id is null")
                Log.d(TAG, "creating allergy from" + obj);
            }
            return null
        }
        if(type == null){
            if(api.isVerbose()) {
                Log.d("verbose", TAG+" type is null")
                Log.d(TAG, "creating allergy from" + obj);
            }
            return null
        }
        if(resourceType == null){
            if(api.isVerbose()) {
                Log.d("verbose", TAG+" resourceType is null")
                Log.d(TAG, "creating allergy from" + obj);
            }
            return null
        }
        if(api.isVerbose()) {
            Log.d("verbose",TAG+" id="+id + ", resourceType="+resourceType + ", status="+status+",date="+effectiveDateTime+" type="+type+" sourceId="+sourceId+" text="+text+" shortText="+shortText)
        Log.d(TAG, "creating allergy from" + obj);
        }

        // Only date, status, hxLoincId, text and shortText are checked here. On failure this branch
        // logs unconditionally, not just in verbose mode, and falls through to the final return null.
        if (date == null || status == null || hxLoincId == null || text == null || shortText == null) {
        Log.d("verbose",TAG+" error creating ObservationBuilder instance\n" +
                " one of id,resourceType,loincId,coding\n" +
                "type,sourceid, text,shortText,deduplicationKey was null")
        Log.d(TAG,"error creating ObservationBuilder instance\n" +
                " one of id,resourceType,loincId,coding\n" +
                "type,sourceid, text,shortText,deduplicationKey was null")
        }else{
            // A plain valueString becomes a single ValueQuantity of kind "Text" only when no
            // valueQuantity was found, e.g. valueString "Negative" yields ValueQuantity("Text",
            // null, null, "Negative", loincId); otherwise the string only reaches the
            // interpretation display.
            if(valQuantities == null && obj.has("valueString")){
                val string  = obj.getString("valueString")
                var valString = ValueQuantity("Text", null, null, string, loincId)
                valQuantities = arrayListOf<ValueQuantity>()
                valQuantities?.add(valString)
            }
            // Only reached once subType, effectiveDateTime, loincId, id, type, resourceType, date,
            // status, hxLoincId, text and shortText are all non-null.
            return Observation(id,type!!,subType,position,loincId,hxLoincId!!,text!!,shortText!!,
                sourceId,status,effectiveDateTime!!,date!!, hxLoincId!!,resourceType!!,interpretation,
                referenceRangeArr,null,
                issuedDate,valQuantities,medline,componetValueQuantity).also {
                // The verbose log runs inside also, after construction, so the Observation is
                // returned unchanged.
                if(api.isVerbose()) {
                    Log.d("verbose", "created Observation");
                    Log.d(TAG, "created Observation");
                }
            }
        }
        return null
    }

    private fun getValueQantities(obj:JSONObject):List<ValueQuantity>?{
        var valQuantities: MutableList<ValueQuantity>? = null
        if(obj.has("valueQuantity") ) {
            val valueQuantity = obj.getJSONObject("valueQuantity")
            val singlevalueQuantity = valueQuantity.getValueQuantity()
            if(singlevalueQuantity != null){
                valQuantities = arrayListOf<ValueQuantity>()
                valQuantities.add(singlevalueQuantity)
            }
        }
        if(obj.has("component")){
            val componentsArr = obj.getJSONArray("component")
            for( i in 0..componentsArr.length()-1) {
                val component = componentsArr.getJSONObject(i)
                if(component.has("valueQuantity")) {
                    val valueQuantity = component.getValueQuantity()
                    if(valQuantities == null) valQuantities = arrayListOf()
                    var loincId: String? = null
                    if (component.has("code")) {
                        val code = component.getJSONObject("code")
                        if(code.has("coding")) {
                            val codingArr = code.getJSONArray("coding")
                            if (codingArr.length() > 0) {
                                val codings = codingArr.getJSONObject(0)
                                loincId = codings.getString("code")
                            }
                        }
                    }

                    if(valueQuantity != null  ) {
                        valQuantities.add(valueQuantity)
                    }
                }
            }
        }
        return valQuantities
    }
}
