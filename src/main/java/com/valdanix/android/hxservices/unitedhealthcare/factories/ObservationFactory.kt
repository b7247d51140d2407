/*
 * Builds an Observation from two JSON inputs. The raw resource supplies id, status, resourceType,
 * dates, the value quantity, the interpretation and the reference ranges. The server wrapper's
 * decodedObject supplies the codes, texts, subtype, position and a medline lookup. The single
 * create method gathers every field first and only then runs a chain of null checks, so a missing
 * required field returns null rather than a partial object. The api instance supplies the verbose
 * flag that gates most logging and the care service id used as sourceId. Some missing keys throw
 * from org.json instead of returning null.
 */
package com.valdanix.android.hxservices.unitedhealthcare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.getValueAndUnit
import com.valdanix.android.hxservices.getValueQuantity
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.labs.Interpretation
import com.valdanix.android.hxservices.public_models.labs.ReferenceRange
import com.valdanix.android.hxservices.trimDateStr

import org.json.JSONObject

class ObservationFactory(var api: Api) {
    private val TAG = "ObservationFactory"

    /**
     * Returns null unless subType, effectiveDateTime, loincId, id, type, resourceType, status,
     * hxLoincId, text and shortText are all present; interpretation, reference ranges, issued
     * date, medline lookup and values stay optional.
     */
    fun create(obj:JSONObject,serverObject:JSONObject): HealthObject? {
        if (api.isVerbose) {
            Log.d("verbose", " building observation create(obj: JSONObject,serverObject:JSONObject)")
            Log.d(TAG, "building observation")
        }
        var id = if (obj.has("id")) obj.getString("id") else null
        // getJSONObject throws a JSONException when decodedObject is absent, so a wrapper without
        // it fails the call instead of yielding null.
        val decodedObject = serverObject.getJSONObject("decodedObject")
        // Falls back to the literal "Unknown" when there is no care service or no id, so sourceId
        // is never null.
        var sourceId = api.unitedHealthcareApi.careService?.id?:"Unknown"
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        var date:String? = null
        var date2:String? = null
        // The raw effectiveDateTime is kept in date2 and passed on as the observation date, while
        // the trimmed form goes to truncatedDate.
        if (obj.has("effectiveDateTime")) {
            date2 = obj.getString("effectiveDateTime")
            date =obj.getString("effectiveDateTime").trimDateStr()
            if (api.isVerbose) {
                Log.d("verbose", "found effectiveDateTime")
                Log.d(TAG,"found effectiveDateTime")
            }
        }
        var issuedDate:String? = null
        if (obj.has("issued")) {

            issuedDate = obj.getString("issued").trimDateStr()
            if (api.isVerbose) {
                Log.d("verbose", "found issued")
                Log.d(TAG,"found issued")
            }
        }
        var loincId:String? =null
        var hxLoincId:String? = null

        // hxLoincId is only read when loincId is present, and stays null if it is absent.
        if (decodedObject.has("loincId")) {
            loincId = decodedObject.getString("loincId")
            // This branch only logs; this loincId takes the same path as any other code.
            if (loincId == "72514-3") {
                Log.d(TAG,"loing is systolic and diastolic")
            }
            hxLoincId = if (decodedObject.has("hxLoincId")) decodedObject.getString("hxLoincId") else null
        }
        // elements holds at most one value, and it is passed on as an empty list rather than null
        // when the resource has no value quantity.
        val valueQuantity = obj.getValueQuantity()
        val elements:MutableList<ValueQuantity> = mutableListOf()
        valueQuantity?.let{
            elements.add(valueQuantity)
        }
        var position: Int = 0
        // position defaults to 0 when decodedObject has no position key.
        if (decodedObject.has(OutputModelConstants.position)) {
            position = decodedObject.getInt(OutputModelConstants.position)
        }
        // interpretation is set only when the interpretation object has text, a non-empty coding
        // array and a code on its first entry; a code without text leaves it null, while display
        // and system may be null.
        var interpretation: Interpretation? = null
        if (obj.has("interpretation")) {
            val interpretationObject = obj.getJSONObject("interpretation")
            if (api.isVerbose) {
                Log.d("verbose", "found interpretation")
                Log.d(TAG,"found interpretation")
            }
            var text = if (interpretationObject.has("text")) interpretationObject.getString("text") else null
            if (interpretationObject.has("coding")) {
                val coding = interpretationObject.getJSONArray("coding")
                // only the first coding is used
                if (coding.length() > 0) {
                    val codeHolder = coding.getJSONObject(0)
                    val display = if (codeHolder.has("display")) codeHolder.getString("display") else null
                    val system = if (codeHolder.has("system")) codeHolder.getString("system") else null


                    if (codeHolder.has("code")) {
                        val code = codeHolder.getString("code")
                        if (text != null ) {
                            interpretation =  Interpretation(code = code,
                                system=system, display=display, text = text)
                        }
                    }
                }
            }
        }
        val text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null

        // referenceRanges stays null, not empty, until some entry yields a low value, so callers
        // see null when no usable range exists.
        var referenceRanges: MutableList<ReferenceRange>? = null
        if (obj.has("referenceRange")) {
            val array = obj.getJSONArray("referenceRange")
            if (api.isVerbose) {
                Log.d("verbose", "found referenceRange")
                Log.d(TAG,"found referenceRange")
            }
            val count = array.length()
            for (i in 0 until  count) {
                val refObject = array.getJSONObject(i)
                // Ranges are read only when a loincId exists, because getValueAndUnit takes it
                // along with the low or high key.
                if (loincId != null) {
                    val refLow = refObject.getValueAndUnit(loincId, "low")
                    val refHigh = refObject.getValueAndUnit(loincId, "high")

                    // An entry with a high value but no low one is skipped entirely; with both
                    // values it becomes ReferenceRange(low, high), and with only low it becomes
                    // ReferenceRange(low, null).
                    refLow?.let {
                        if (referenceRanges == null) {
                            referenceRanges = mutableListOf()
                        }
                        val referenceRange: ReferenceRange = refHigh?.let { refLow.let { refHigh?.let {
                            ReferenceRange(refLow,refHigh) } }
                        } ?: refLow.let { ReferenceRange(it,null) }
                        referenceRanges?.add(referenceRange)
                    }
                }
            }
        }
        val type = if (serverObject.has("type")) serverObject.getString("type") else null
        val subType = if (decodedObject.has("subType")) decodedObject.getString("subType") else null

        // The required-field checks start here and return at the first missing field: subType,
        // then the raw date, then loincId, id, type and resourceType, then the final group below.
        if (subType == null) {
            if (api.isVerbose) {
                Log.d("verbose", "creating observation subType is null")
                Log.d(TAG, "creating observation subType is null")
            }
            return null
        }

        if (date2 == null) {
            if (api.isVerbose) {
                Log.d("verbose", "error creating observation date is null")
                Log.d(TAG,"error creating observation date is null")
            }
            return null
        }



        // If medlineLookup is present, getString throws when it lacks type or url; this runs
        // before the loincId, id, type and resourceType checks, so such input throws rather than
        // returning null.
        val medlineLookup = if (decodedObject.has("medlineLookup")) decodedObject.getJSONObject("medlineLookup") else null

        var medlineLookupInstance: MedlineLookup? = null
        if (medlineLookup != null) {
            val medlineType = medlineLookup.getString("type")
            val medlineUrl = medlineLookup.getString("url")
            medlineLookupInstance = MedlineLookup(medlineType, medlineUrl)

        }

        if (loincId == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG no loinc code from server $decodedObject")
                Log.d(TAG, " no loinc code from server $decodedObject")
            }
            return null
        }
        else if (api.isVerbose) {
            Log.d("verbose", "creating observation from$obj")
            Log.d(TAG,"creating observation from$obj")
        }

        if (id == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG id is null")
                Log.d(TAG,"creating allergy from$obj")
            }
            return null
        }
        if (type == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG type is null")
                Log.d(TAG,"creating allergy from$obj")
            }
            return null
        }
        if (resourceType == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG resourceType is null")
                Log.d(TAG,"creating allergy from$obj")
            }
            return null
        }



        if (api.isVerbose) {
            Log.d("verbose", "$TAG id=$id, resourceType=$resourceType, status=$status,date=$date2 type=$type sourceId=$sourceId text=$text shortText=$shortText")
            Log.d(TAG,"creating allergy from$obj")
        }


        // A missing trimmed date, status, hxLoincId, text or shortText returns null here, after all
        // the earlier checks have passed.
        if (date != null && status != null && hxLoincId != null && text != null && shortText != null) {

            // date carries the untrimmed effectiveDateTime and truncatedDate the trimmed one,
            // hxLoincId doubles as deduplicationKey, and metaData is always null here.
            val observation = Observation(id = id,
                type = type,
                subType = subType,
                position = position,
                loincId = loincId,
                hxLoincId = hxLoincId!!,
                text = text!!,
                shortText = shortText!!,
                sourceId = sourceId,
                status = status,date = date2,
                truncatedDate = date,
                deduplicationKey = hxLoincId,
                resourceType = resourceType,
                interpretation = interpretation,
                referenceRanges = referenceRanges,
                metaData = null,
                issuedDate = issuedDate,
                values = elements,
                medlineLookup = medlineLookupInstance)

            if (api.isVerbose) {
                Log.d("verbose", "created Observation")
                Log.d(TAG,"created Observation")
            }
            return observation
        }else {
            // Unlike the earlier failure paths, these two lines log whether or not verbose mode is
            // on.
            Log.d("verbose","$TAG error creating ObservationBuilder instance\n one of id,resourceType,loincId,coding" +
                    "\ntype,sourceid, text,shortText,deduplicationKey was null")
            Log.d(TAG,"error creating ObservationBuilder instance\n one of id,resourceType,loincId,coding" +
                    "\ntype,sourceid, text,shortText,deduplicationKey was null")

            return null
        }
    }


}
