/*
 * Builds an Observation from a lab or vital-sign JSON object, or returns null when a required
 * field is absent. Scalar fields are read only when their key exists. Nested parts are parsed into
 * models: the interpretation, reference ranges keyed by the observation's loincId, a list of
 * measured values, low and high metadata, and a medline lookup. The source id comes from
 * api.epicApi. A single check over twelve required fields then decides whether the Observation is
 * built. Malformed nested JSON, such as a non-object "interpretation", throws JSONException out of
 * create.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.getValueAndUnitNew
import com.valdanix.android.hxservices.getValueQuantity
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.labs.MetaData
import com.valdanix.android.hxservices.labs.MetaRange
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.public_models.labs.Interpretation
import com.valdanix.android.hxservices.public_models.labs.ReferenceRange

import org.json.JSONObject

/**
 * api provides the isVerbose switch for debug logging and epicApi for resolving the source id and
 * providers from the JSON.
 */
class ObservationFactory( var api:Api) {
    private val TAG = "ObservationFactory"

   /**
    * The result is either a fully built Observation or null. Optional parts that are missing
    * become null, the value list stays empty, and the position defaults to 0.
    */
   fun create(obj: JSONObject): HealthObject? {

        if (api.isVerbose) {
            Log.d("verbose", "building observation")
            Log.d(TAG,"building observation")
        }

        val id = if (obj.has("id")) obj.getString("id") else null
        if(id == "I2-CBG576HR4U6KRTS766C3WEGONQLIPU2BS6NCIZKOGZU2FKLYGTBA0000"){
                Log.d("tag","sodium")
        }

        val status = if (obj.has("status")) obj.getString("status") else null
        if (obj.has("criticality")) obj.getString("criticality")

        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        val recorded_dt = if (obj.has("date")) {
            val str = obj.getString("date")
            if (api.isVerbose) {
                Log.d("verbose", "found date")
                Log.d(TAG, "found date")
            }
            str
        } else null
        // The "truncatedDate" value is passed through trimDateStr before use; it is one of the
        // required fields.
        val tDate = if (obj.has("truncatedDate")) {

            val str =  obj.getString("truncatedDate").trimDateStr()

            if (api.isVerbose) {
                Log.d("verbose", "found truncatedDate")
                Log.d(TAG, "found truncatedDate")
            }
            str
        } else null


        val type = if (obj.has("type")) obj.getString("type") else null
        val loincId = if (obj.has("loincId")) obj.getString("loincId") else null

        if(loincId == "85354-9"){
            Log.d("tat","bp")
        }

        val hxLoincId = if (obj.has("hxLoincId")) obj.getString("hxLoincId") else null

        val sourceId = api.epicApi.getSourceId(obj)
        val text = if (obj.has("text")) obj.getString("text") else null
        val shortText = if (obj.has("shortText")) obj.getString("shortText") else null

        val short = if (obj.has("shortText")) obj.getString("shortText") else null

        // Both candidates come from the same "shortText" key, so shortText2 is simply that value
        // or null.
        val shortText2 = shortText?.let { it }?:short


        val subType =if(obj.has("subType"))obj.getString("subType") else null
        val issued =if(obj.has("issued"))obj.getString("issued") else null


        val dedupKey = if(obj.has("deduplicationKey")){
            val key = obj.getString("deduplicationKey")
            key
        }else{null}

        // The fallback reads the same "deduplicationKey" key again, so the result equals dedupKey.
        val deduplicationKey = dedupKey?.let { it }?:
        if(obj.has("deduplicationKey")){
            val key = obj.getString("deduplicationKey")
            key
        }else{null}


        // the coding is parsed but not passed on to the observation
        val code =
                if(obj.has("coding")){
                    val coding_objectCode = obj.getJSONObject("coding")
                    val code = if(coding_objectCode.has("code"))coding_objectCode.getString("code") else null
                    val system = if(coding_objectCode.has("system"))coding_objectCode.getString("system") else null
                    val display = if(coding_objectCode.has("display")) coding_objectCode.getString("display")
                    else null
                    Coding(system,code,display)

                }else{ null}

        api.epicApi.getValdanixProviders(obj, sourceId)

        // The interpretation is kept only when both its code and its text are present. Display and
        // system are optional; if either required value is missing, the interpretation becomes
        // null and the observation is still built.
        val interpretation = if (obj.has("interpretation")) {
            val interpretationObject = obj.getJSONObject("interpretation")
            val interpretationCode = if (interpretationObject.has(CommonConstants.code)) interpretationObject.getString(CommonConstants.code) else null
            val interpretationText = if (interpretationObject.has(OutputModelConstants.text)) interpretationObject.getString(OutputModelConstants.text) else null
            val display = if (interpretationObject.has(OutputModelConstants.display)) interpretationObject.getString(OutputModelConstants.display) else null
            val system = if (interpretationObject.has(OutputModelConstants.system)) interpretationObject.getString(OutputModelConstants.system) else null
            if (interpretationCode != null && interpretationText != null) {
                Interpretation(interpretationCode, system, display, interpretationText)
            } else null
        } else null

        if (id == "I2-XMVNQPZLE7QHXU2HHUBES5NZXLFQEPV65YVX2RQMQHM7KPY67TNA0000")
        {
            Log.d("tag","original id")
        }

        // Ranges are parsed only when loincId is non-null, because getValueAndUnitNew takes the
        // loinc to read the "low" and "high" entries. Example: with two entries where the first
        // has only a high and the second has both, the result is a one-element list holding the
        // second range.
        val referenceRange = if (obj.has(OutputModelConstants.referenceRanges)) {
            val json_array = obj.getJSONArray(OutputModelConstants.referenceRanges)
            json_array?.let { it ->
                var list:ArrayList<ReferenceRange>? = null
                for (i in 0 until it.length()) {
                    val referenceJsonObject = it.getJSONObject(i)
                    loincId?.let { loinc ->
                        val from = referenceJsonObject.getValueAndUnitNew(loinc, "low")
                        val to = referenceJsonObject.getValueAndUnitNew(loinc, "high")

                        // An entry contributes only when its low value resolves. The high value is
                        // optional and is stored as null when missing.
                        from?.let { from ->
                            val range: ReferenceRange? = to?.let { to ->
                                ReferenceRange(from, to)
                            } ?: ReferenceRange(from, null)
                            // The list is created lazily, so a ranges array with no usable low
                            // values gives null rather than an empty list.
                            if(list == null){list = ArrayList<ReferenceRange>()}
                            range?.let { range ->
                                list?.add(range)
                            }
                        }
                    }
                }
                list
            }
        } else null


        if (id == "I2-XMVNQPZLE7QHXU2HHUBES5NZXLFQEPV65YVX2RQMQHM7KPY67TNA0000")
        {
             Log.d("tag","original id")
        }

        // This list is never null: it stays empty when "values" is absent and is passed to the
        // Observation either way.
        val valuesAndUnitsArray:java.util.ArrayList<ValueQuantity> = ArrayList()
        if (obj.has("values")) {
            val json_array = obj.getJSONArray("values")
            json_array?.let { it ->
                for (i in 0 until it.length()) {

                    val valuesObject = it.getJSONObject(i)
                    // getValueQuantity is tried first; the manual fields below are used only when
                    // it returns null.
                    val valueQuantity:ValueQuantity? = valuesObject.getValueQuantity()

                    if(valueQuantity != null){
                        valuesAndUnitsArray.add(valueQuantity)
                    }else{
                        val dValue = if (valuesObject.has("dValue")) valuesObject.getDouble("dValue") else null
                        val iValue = if (valuesObject.has("iValue")) valuesObject.getInt("iValue") else null
                        val sValue = if (valuesObject.has("sValue")) valuesObject.getString("sValue") else null
                        val unit = if (valuesObject.has("unit")) valuesObject.getString("unit") else null
                        val loinc = if (valuesObject.has("loinc")) valuesObject.getString("loinc") else null
                        // The fallback value is kept only if it has a unit; dValue, iValue, sValue
                        // and loinc may each be null. getDouble and getInt throw on non-numeric
                        // values.
                        unit?.let {
                            valuesAndUnitsArray.add(ValueQuantity(unit, dValue, iValue, sValue,loinc))
                        }
                    }
                }
            }
        }


        // Low and high each need a "value" entry to become a MetaRange. Example: only a low value
        // gives MetaData(low, null), and if neither has a value the metadata is null.
        val metaData =if(obj.has("metaData")){
            val metaRangeObject = obj.getJSONObject(OutputModelConstants.metaData)
            val low =if(metaRangeObject.has(OutputModelConstants.low)){
                val low_obj = metaRangeObject.getJSONObject(OutputModelConstants.low)
                val value = if(low_obj != null && low_obj.has(OutputModelConstants.value))low_obj.getString(OutputModelConstants.value)else null
               if(value != null){ MetaRange(value) }else{ null }
             }else{ null }
            val high =if(metaRangeObject.has(OutputModelConstants.high)){
                val high_obj = metaRangeObject.getJSONObject(OutputModelConstants.high)
                val value = if(high_obj != null && high_obj.has(OutputModelConstants.value))high_obj.getString(OutputModelConstants.value)else null
                if(value != null){ MetaRange(value)} else{null}
            }else{ null  }
            if(low != null || high != null){MetaData(low, high)}else{ null}
        }else{
            null
        }

        // A missing position defaults to 0, so observations without one share that slot.
        val position = if (obj.has(OutputModelConstants.position)) obj.getInt(OutputModelConstants.position) else 0


        val medLineLookUp:MedlineLookup? =
                if(obj.has("medlineLookup")){
                    val lookup_obj =  obj.getJSONObject("medlineLookup")
                    val lookupType = lookup_obj.getString("type")
                    val url = lookup_obj.getString("url")
                    MedlineLookup(lookupType, url)
                }else{ null}

        if (api.isVerbose) {
            Log.d("verbose", "creating observation from$obj")
            Log.d(TAG,"creating observation from$obj")
        }

        // Required: id, hxLoincId, loincId, subType, truncated date, resourceType, status, date,
        // type, text, short text and deduplicationKey. The interpretation, ranges, metadata,
        // issued and medline lookup may be null.
        if (id != null &&
                hxLoincId != null &&
                loincId != null &&
                subType != null &&
                tDate != null &&
                resourceType != null &&
                status != null &&
                recorded_dt != null &&
                type != null &&
                text != null &&
                shortText2 != null &&
                deduplicationKey != null) {
            // Positional arguments must match the Observation constructor order; hxLoincId is
            // supplied both in sixth position and after the truncated date.
            val observation = Observation(
                    id,
                    type,
                    subType,
                    position,
                    loincId,
                    hxLoincId,
                    text,
                    shortText2,
                    sourceId,
                    status,
                    recorded_dt,
                    tDate,
                    hxLoincId,
                    resourceType,
                    interpretation,
                    referenceRange,
                    metaData,
                    issued,
                    valuesAndUnitsArray,
                    medLineLookUp

            )

            if (api.isVerbose) {
                Log.d("verbose", "created Observation")
                Log.d(TAG,"created Observation")
            }

            return observation
        } else {
            // This failure is logged only when verbose logging is on.
            if (api.isVerbose) {
                Log.d("verbose", "$TAG the error creating Observation instance\n one of id,resourceType,recordedDate,coding\ntype, text,shortText,deduplicationKey was null in $obj")
                Log.d(TAG, "error creating Observation instance\n one of id,resourceType,recordedDate,coding\ntype, text,shortText,deduplicationKey was null in $obj")
            }
            return null
        }


    }

}
