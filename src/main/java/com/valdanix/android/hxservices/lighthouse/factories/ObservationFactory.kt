/*
 * Builds an Observation health object from two JSON inputs: the raw record obj and a server
 * wrapper whose decodedObject holds server-side fields such as loincId, hxLoincId, text,
 * shortText, subType, position and fallback ranges. create first reads every field into nullable
 * locals, then checks the required values one at a time and returns null at the first missing one,
 * so the caller gets either a complete Observation or null. Reference ranges come from obj's
 * referenceRange array; only when that array yields no range does create use the decodedObject's
 * resourceRange1 and resourceRange2 entries. The private helper collects value quantities from the
 * top-level valueQuantity and from each component. The only shared state is the Api, which
 * supplies the verbose flag and the care service id.
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.getValueAndUnit
import com.valdanix.android.hxservices.getValueQuantity
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.private_models.RangeObject
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.labs.Interpretation
import com.valdanix.android.hxservices.public_models.labs.ReferenceRange

import org.json.JSONObject

/**
 * Holds no per-call state beyond api and TAG, so one instance can build any number of
 * observations.
 */
internal class ObservationFactory(var api: Api) {

    private val TAG:String = "ObservationFactory"
    /**
     * serverObject must contain a decodedObject JSON object, because getJSONObject throws
     * JSONException when that key is absent and create does not catch it. A missing required field
     * makes create return null rather than throw.
     */
    fun create(obj: JSONObject,serverObject:JSONObject): HealthObject? {
        if(api.isVerbose())  Log.d("verbose"," building observation create(obj: JSONObject,serverObject:JSONObject)")
        if(api.isVerbose())  Log.d(TAG, "building observation")
        val id: String? = if (obj.has("id")) {
            obj.getString("id")
        } else {
            null
        }

        if (id == "I2-XMVNQPZLE7QHXU2HHUBES5NZXLFQEPV65YVX2RQMQHM7KPY67TNA0000") {
            Log.d("tag", "original id")
        }

        val jsonObject = serverObject.getJSONObject("decodedObject")
        // sId falls back to the literal "Unknown" when there is no care service or its id is null,
        // so sId is never null.
        var sId = api.getVaApi().careService?.let {
            it.id
        } ?: "Unknown"


        val status: String? = if (obj.has("status")) {
            obj.getString("status")
        } else {
            null
        }

        val resourceType: String? = if (obj.has("resourceType")) {
            obj.getString("resourceType")
        } else {
            null
        }

        val effective: String? = if (obj.has("effectiveDateTime")) {
            val dateTime = obj.getString("effectiveDateTime")

            if(api.isVerbose()) Log.d("verbose", "found effectiveDateTime")
            if(api.isVerbose())Log.d(TAG, "found effectiveDateTime")
            dateTime
        } else {
            null
        }

        // effectiveDate reads effectiveDateTime a second time and passes it through trimDateStr,
        // while effective keeps the untrimmed text; the Observation receives both.
        val effectiveDate = if (effective != null) {
            val datestr = obj.getString("effectiveDateTime")

            val dateString = datestr.trimDateStr()

            dateString
        } else {
            null
        }

        // issued is trimmed the same way but is optional, so a missing issued never drops the
        // observation.
        val issued: String? = if (obj.has("issued")) {
            val dateTime = obj.getString("issued").trimDateStr()

            if(api.isVerbose()) Log.d("verbose", "found issued")
            if(api.isVerbose()) Log.d(TAG, "found issued")
            dateTime
        } else {
            null
        }

        var hxLoincId: String? = null
        // "hxLoincId" is read only when "loincId" exists, and stays null if it is absent.
        val loincId: String? = if (jsonObject.has("loincId")) {
            val lId = jsonObject.getString("loincId")
            if (lId == "72514-3") {
                Log.d(TAG, "loing is systolic and diastolic")
            }
            hxLoincId = if (jsonObject.has("hxLoincId")) jsonObject.getString("hxLoincId") else null
            lId
        } else {
            null
        }


        val valueQuantities = getValueQantities(obj)

        // position defaults to 0 when the decodedObject has no position entry.
        val position: Int = if( jsonObject.has( OutputModelConstants.position )) jsonObject.getInt( OutputModelConstants.position ) else 0



        // An interpretation is built only when obj has interpretation text and a non-empty coding
        // array whose first entry has a code. Any other shape yields null without stopping the
        // build, and only coding[0] is read.
        val interpretation: Interpretation? = if(obj.has( "interpretation")){

            val interpretationObj = obj.getJSONObject("interpretation")

            if(api.isVerbose()) Log.d("verbose", "found interpretation")
            if(api.isVerbose()) Log.d(TAG, "found interpretation")

            val text: String? = if (interpretationObj.has("text")) {
                interpretationObj.getString("text")
            } else {
                null
            }

            if (interpretationObj.has("coding") == true) {

                val codings = interpretationObj.getJSONArray("coding")

                if (codings.length() > 0) {

                    val coding = codings.getJSONObject(0)

                    val display: String? = if (coding.has("display")) {
                        coding.getString("display")
                    } else {
                        null
                    }

                    val codingSystem: String? = if (coding.has("system")) {
                        coding.getString("system")
                    } else {
                        null
                    }

                    // The coding string is the display text followed by the literal ":null"; for
                    // example, display "High" gives "High:null".
                    val codingString: String? = if (display != null) {
                        var ds = display
                        ds += ":null"


                        ds
                    } else {
                        null
                    }

                    val valueString: String? = if(obj.has( "valueString")){
                         ""+ obj.getString("valueString")
                    } else {
                        null
                    }

                    val code: String? = if (coding.has("code")) {
                        coding.getString("code")
                    } else {
                        null
                    }

                    if (code != null) {
                        if (text != null) {
                            val interpretation = Interpretation(code,codingSystem, codingString,text)
                            interpretation
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        }
        else {
            null
        }



        val text: String? = if (jsonObject.has("text")) {
            jsonObject.getString("text")
        } else {
            null
        }
        val shortText: String? = if (jsonObject.has("shortText")) {
            jsonObject.getString("shortText")
        } else {
            null
        }


        // ranges stays null, not empty, until at least one range is built; the resourceRange
        // fallback further down runs only while it is null.
        var ranges:ArrayList<ReferenceRange>? = null

        if(obj.has("referenceRange")){
            var rangesArray = obj.getJSONArray("referenceRange")

            if(api.isVerbose()) Log.d("verbose", "found referenceRange")
            if(api.isVerbose())  Log.d(TAG, "found referenceRange")

             // Ranges are read only when loincId is known, because getValueAndUnit takes it. An
             // entry without a low value is skipped, and an entry with a low value but no high
             // value gives a low-only range.
             for(i in 0 until rangesArray.length()){
                  val rangeObj = rangesArray.getJSONObject(i)
                 loincId?.let {
                     val lowValueAndUnit = rangeObj.getValueAndUnit(it, "low")
                     val highValueAndUnit = rangeObj.getValueAndUnit(it, "high")

                     var rangeBuilder: ReferenceRange? = null

                     lowValueAndUnit?.let {
                         highValueAndUnit?.let {
                             ranges?:run{
                                 ranges = ArrayList()
                             }
                             rangeBuilder = ReferenceRange(lowValueAndUnit,highValueAndUnit)
                         }?:run{
                             ranges?:run{
                                 ranges = ArrayList()
                             }
                             rangeBuilder = ReferenceRange(lowValueAndUnit, null)
                         }

                         rangeBuilder?.let {
                             ranges!!.add(it)
                         }
                     }

                 }


             }

        }

        // type comes from the top level of serverObject, not from decodedObject like the other
        // server fields.
        val type = if (serverObject.has("type")) {
            serverObject.getString("type")
        } else {
            null
        }

        val subType = if (jsonObject.has("subType")) {
            jsonObject.getString("subType")
        } else {
            null
        }

        // The required values are checked in this order: subType, effective date, loincId, id and
        // type, and then resourceType after the range fallback. The first missing value returns
        // null.
        if (subType == null) {
            if(api.isVerbose()) Log.d("verbose", "creating observation subType is null")
            if(api.isVerbose()) Log.d(TAG, "creating observation subType is null")
            return null
        }

        if (effective == null) {
            if(api.isVerbose()) Log.d("verbose", "error creating observation date is null")
            if(api.isVerbose()) Log.d(TAG, "error creating observation date is null")
            return null
        }

        // When the lookup object is present, both its type and url are required; getString throws
        // JSONException if either one is missing.
        val medlineLookup:MedlineLookup? = if(jsonObject.has("medlineLookup")){
            val medlineLookupJsonObject = jsonObject.getJSONObject("medlineLookup")
            val linkType = medlineLookupJsonObject.getString("type")
            val linkUrl = medlineLookupJsonObject.getString("url")
            val medlineLookup = MedlineLookup(linkType,linkUrl)
            medlineLookup
        } else {
            null
        }

         if(loincId == null) {
             if(api.isVerbose()) Log.d("verbose", "$TAG no loinc code from server $jsonObject")
             if(api.isVerbose())Log.d(TAG, " no loinc code from server $jsonObject")
             return null
         }

        if(api.isVerbose()) Log.d("verbose", "creating observation from$obj")
        if(api.isVerbose())Log.d(TAG, "creating observation from$obj")


        if (id == null) {
            if(api.isVerbose()) Log.d("verbose", "$TAG id is null")
           if(api.isVerbose()) Log.d(TAG, "creating allergy from$obj")
            return null
        }
        if (type == null) {
            if(api.isVerbose())Log.d("verbose", "$TAG type is null")
            if(api.isVerbose()) Log.d(TAG, "creating allergy from$obj")
            return null
        }

        // no ranges in the observation itself: fall back to the ranges sent by the server
        if(ranges == null){

            // loincId is non-null here because of the earlier check. Each fallback entry follows
            // the same rule as the referenceRange loop: a low value is required and a high value
            // is optional.
            if(jsonObject.has("resourceRange1")){
                val referenceRangeJSONObject = jsonObject.getJSONObject("resourceRange1")
                val lowValueAndUnit:RangeObject? = referenceRangeJSONObject?.let{
                    it.getValueAndUnit(loincId, "low")
                }
                val highValueAndUnit:RangeObject? = referenceRangeJSONObject?.let{
                    it.getValueAndUnit(loincId, "high")
                }


                var range:ReferenceRange? = null

                lowValueAndUnit?.let {
                    highValueAndUnit?.let {
                        ranges?:run{
                            ranges = ArrayList()
                        }
                        range = ReferenceRange(lowValueAndUnit,highValueAndUnit)
                    }?:run{
                        ranges?:run{
                            ranges = ArrayList()
                        }
                        range = ReferenceRange(lowValueAndUnit, null)
                    }


                    ranges = ArrayList()

                    range?.let {
                        ranges?.add(range!!)
                    }
                }
            }

            // resourceRange2 adds to the list built for resourceRange1, or creates a new list when
            // resourceRange1 gave no range. Both entries present therefore give two ranges.
            if(jsonObject.has("resourceRange2")){
                val referenceRangeJSONObject = jsonObject.getJSONObject("resourceRange2")
                val lowValueAndUnit:RangeObject? = referenceRangeJSONObject?.let{
                    it.getValueAndUnit(loincId, "low")
                }
                val highValueAndUnit:RangeObject? = referenceRangeJSONObject?.let{
                    it.getValueAndUnit(loincId, "high")
                }
                var range:ReferenceRange? = null

                lowValueAndUnit?.let {
                    highValueAndUnit?.let {
                        ranges?:run{
                            ranges = ArrayList()
                        }
                        range = ReferenceRange(lowValueAndUnit,highValueAndUnit)
                    }?:run{
                        ranges?:run{
                            ranges = ArrayList()
                        }
                        range = ReferenceRange(lowValueAndUnit, null)
                    }

                    range?.let {
                        ranges?.add(range!!)
                    }
                }
            }
        }


        if (resourceType == null) {
            if(api.isVerbose()) Log.d("verbose", "$TAG resourceType is null")
           if(api.isVerbose()) Log.d(TAG, "creating allergy from$obj")
            return null
        }

        if(api.isVerbose()) Log.d(
            "verbose",
            "$TAG id=$id, " +
                    "resourceType=$resourceType, " +
                    "status=$status," +
                    "date=$effective " +
                    "type=$type " +
                    "sourceId=$sId " +
                    "text=$text " +
                    "shortText=$shortText"
        )
        if(api.isVerbose()) Log.d(TAG, "creating allergy from$obj")

        if (id == "I2-AHXLP74ZY5FCNSVBE7ADHVBI5NBTJC3SRKMGABSG7C4OAAG3D2IA0000") {
            Log.d("tag", "original id")
        }






        // A null status, effective date, hxLoincId, text or shortText drops the observation here,
        // after all the other checks.
        if (effectiveDate != null && status != null && hxLoincId != null && text != null && shortText != null)
        {

            if (id == "I2-XMVNQPZLE7QHXU2HHUBES5NZXLFQEPV65YVX2RQMQHM7KPY67TNA0000") {
                Log.d("tag", "original id")

            }

            // hxLoincId, text and shortText are known non-null here. hxLoincId is passed
            // in two positions.
            val obs = Observation(id, type, subType, position, loincId, hxLoincId!!, text!!, shortText!!, sId, status,effective, effectiveDate, hxLoincId, resourceType,interpretation, ranges, null, issued, valueQuantities,  medlineLookup )
            if(api.isVerbose())Log.d("verbose","created Observation")
            if(api.isVerbose()) Log.d(TAG,"created Observation")
            return obs
        } else {
            if(api.isVerbose()) Log.d("verbose","$TAG error creating ObservationBuilder instance\n one of id,resourceType,loincId,coding\ntype,sourceid, text,shortText,deduplicationKey was null in $obj")
            if(api.isVerbose()) Log.d(TAG,"error creating ObservationBuilder instance\n one of id,resourceType,loincId,coding\ntype,sourceid, text,shortText,deduplicationKey was null in $obj")
            return null
        }

    }

    /**
     * Returns null when obj has neither a top-level valueQuantity nor a component that yields one.
     * Otherwise it returns the top-level value first and then the component values in array order;
     * for example, a top-level value plus two components gives three entries. A top-level
     * valueQuantity that parses to null still leaves an empty list rather than null.
     */
    private fun getValueQantities(obj: JSONObject): MutableList<ValueQuantity>? {
        var valueQuants: MutableList<ValueQuantity>? = null

        if (obj.has("valueQuantity")) {
            val valueQuant = obj.getValueQuantity()
            valueQuants = ArrayList()
            valueQuant?.let {
                valueQuants.add(it)
            }

        }

        if (obj.has("component")) {


            val components = obj.getJSONArray("component")
            for (i in 0 until components.length()) {
                val component = components.getJSONObject(i)
                if (component.has("valueQuantity")) {

                    val valueQuant = component.getValueQuantity()


                    // This code lookup only writes log lines and does not change what is
                    // collected. getString throws JSONException if the first coding has no code.
                    if (component.has("code")) {
                        val codeObj = component.getJSONObject("code")
                        if (codeObj.has("coding")) {
                            val codingArray = codeObj.getJSONArray("coding")


                            if (codingArray.length() > 0) {
                                val jsonCodeObject = codingArray.getJSONObject(0)
                                val jsonCode = jsonCodeObject.getString("code")
                                jsonCode?.let {
                                    when( it ){
                                        "85354-9" -> { Log.d("test","bp") }
                                        "8480-6" -> { Log.d("test","bp") }
                                        "8462-4" -> { Log.d("test","bp") }
                                        else -> {
                                        }
                                    }

                                }
                            }
                        }
                    }


                    valueQuant?.let {
                        // valueQuants is still null here when obj had no top-level valueQuantity,
                        // so the list is created at the first component value.
                        if (valueQuants == null) {
                            valueQuants = ArrayList()
                        }
                        valueQuants!!.add(valueQuant)
                    }

                }
            }

        }


        return valueQuants
    }
}
