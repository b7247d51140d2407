/*
 * Turns a FHIR Observation JSON resource, together with a server record that holds a
 * "decodedObject", into an Observation HealthObject, or null when required fields are missing.
 * create first gathers ids, dates, LOINC codes, measured values, interpretation and reference
 * ranges from the two objects. It then checks the required fields in sequence and stops at the
 * first missing one. getValueQantities supplies the measured quantities from the resource's
 * top-level valueQuantity and from its components. The Api instance gives the verbose flag and,
 * through its epicApi care service, the source id.
 */
package com.valdanix.android.hxservices.humana.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.getValueAndUnit
import com.valdanix.android.hxservices.getValueQuantity
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.labs.Interpretation
import com.valdanix.android.hxservices.public_models.labs.ReferenceRange

import org.json.JSONObject

/**
 * Holds the Api passed in: every call reads isVerbose from it to decide whether to log, and the
 * source id comes from its epicApi care service.
 */
class ObservationFactory(var api: Api) {

    private val TAG = "ObservationFactory"


    /**
     * Builds one Observation from the FHIR resource in obj and the matching server record in
     * serverObject, whose decodedObject supplies codes, texts, position and subType. Returns null
     * when any of these is missing: subType, effectiveDateTime or its trimmed form, loincId, id,
     * server type, resourceType, status, hxLoincId, text or shortText. If serverObject lacks
     * decodedObject, or a present medlineLookup lacks type or url, the org.json getters throw
     * instead of returning null.
     */
    fun create(obj:JSONObject,serverObject:JSONObject): HealthObject? {
        if(api.isVerbose){
            Log.d("verbose"," building allergy create(obj: JSONObject,serverObject:JSONObject)")
            Log.d(TAG, "building allergy")
        }
        val id = if (obj.has("id"))  obj.getString("id")  else  null
        val decodedObject = serverObject.getJSONObject("decodedObject")
        // Falls back to the literal "Unknown" when there is no care service, so sourceId is never
        // null.
        val sourceId = api.epicApi.getCareService()?.id ?: "Unknown"

        val status = if (obj.has("status"))obj.getString("status") else null
        // A missing position gives 0, so every observation without one shares that value.
        val position = if(decodedObject.has(OutputModelConstants.position))decodedObject.getInt(OutputModelConstants.position) else 0
        val resourceType = if(obj.has("resourceType")) obj.getString("resourceType") else null
        var issued: String? = null
        var effectiveDateTime: String? = null
        var date: String? = null
        // Both values come from the same key: effectiveDateTime keeps the raw string for the date
        // field, and date holds its trimDateStr form for truncatedDate.
        if (obj.has("effectiveDateTime")) {
            effectiveDateTime =  obj.getString("effectiveDateTime")
            date = obj.getString("effectiveDateTime").trimDateStr()
            if(api.isVerbose){
                Log.d("verbose","found effectiveDateTime")
                Log.d(TAG, "found effectiveDateTime")
            }
        }

        if (obj.has("issued")){
            issued =  obj.getString("issued").trimDateStr()
            if(api.isVerbose){
                Log.d("verbose","found issued")
                Log.d(TAG, "found issued")
            }
        }
        var loincCode: String? = null
        var hxLoinc: String? = null
        // hxLoincId is read only when "loincId" exists, and stays null if it is absent.
        if (decodedObject.has("loincId")){
            loincCode =  decodedObject.getString("loincId")
            // A match only writes a debug log, even when verbose is off; parsing continues the
            // same way for every code.
            if(loincCode=="55284-4"){
                //has systolic and diastolic
                Log.d(TAG,"loing is systolic and diastolic")
            }
            hxLoinc = if(decodedObject.has("hxLoincId")) decodedObject.getString("hxLoincId") else null
        }

        // Example: with no valueQuantity and no component, getValueQantities returns null and the
        // fallback is used. A top-level valueQuantity plus two components, each with a readable
        // valueQuantity, gives three entries.
        val values = getValueQantities(obj) ?: mutableListOf<ValueQuantity>()
        // The list always exists, even when empty. It holds the top-level quantity and one
        // quantity per component entry, as collected by getValueQantities.

        var interpretation: Interpretation? = null
        // Only the first coding entry is read. An Interpretation is built only when both the outer
        // text and that entry's code exist; system and display may stay null. An empty coding
        // array leaves interpretation null.
        if(obj.has("interpretation")){
            val obj1 = obj.getJSONObject("interpretation")
            if(api.isVerbose){
                Log.d("verbose","found interpretation")
                Log.d(TAG, "found interpretation")
            }
            val text = if(obj1.has("text"))obj1.getString("text") else null
            if(obj1.has("coding")){
                val array = obj1.getJSONArray("coding")
                if(array.length()>0){
                    val obj2 = array.getJSONObject(0)
                    val display = if(obj2.has("display"))obj2.getString("display") else null
                    val system = if(obj2.has("system"))obj2.getString("system") else null
                    val code = if(obj2.has("code")) obj2.getString("code") else  null
                    if(text!=null&&code!=null)interpretation = Interpretation(code,system,display,text)
                }
            }
        }

        val text: String? = if(decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText: String? = if(decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        var range: MutableList<ReferenceRange>? = null
        // Each entry's low and high bounds are read through getValueAndUnit with the observation's
        // loincCode. Entries without a low bound are dropped, and all entries are skipped when
        // loincCode is null. range stays null, not empty, when nothing is kept; for example, two
        // entries where only the first has a low bound give a one-element list.
        if(obj.has("referenceRange")){
            val array = obj.getJSONArray("referenceRange")
            if(api.isVerbose){
                Log.d("verbose","found referenceRange")
                Log.d(TAG, "found referenceRange")
            }
            // For an empty array size is -1, so the range 0..-1 has no iterations.
            val size = array.length()-1
            for (i in 0..size){
                val obj1 = array.getJSONObject(i)
                if(loincCode!=null){
                    val low= obj1.getValueAndUnit(loincCode,"low")
                    val high= obj1.getValueAndUnit(loincCode,"high")
                    if(low!=null){
                        val referenceRange = ReferenceRange(low,high)
                        if(range== null)range= mutableListOf()
                        range.add(referenceRange)
                    }
                }
            }
        }

        // type comes from the server record, not from the FHIR resource or decodedObject.
        val type: String? = if (serverObject.has("type")) serverObject.getString("type") else null
        val subType: String? = if (decodedObject.has("subType")) decodedObject.getString("subType") else null
        // The subType and date checks run only after the whole resource has been parsed, so a
        // malformed interpretation or referenceRange throws before these nulls can be returned.
        if(subType==null) {
            if(api.isVerbose){
                Log.d("verbose","creating observation subType is null")
                Log.d(TAG,"creating observation subType is null")
            }
            return null
        }
        if(effectiveDateTime==null){
            if(api.isVerbose){
                Log.d("verbose","error creating observation date is null")
                Log.d(TAG,"error creating observation date is null")
            }
            return null
        }
        // date can only be null here if trimDateStr returned null for a present effectiveDateTime,
        // since the absent case already returned above.
        if(date==null){
            if(api.isVerbose){
                Log.d("verbose","error creating observation dateTime is null")
                Log.d(TAG,"error creating observation truncatedDate is null")
            }
            return null
        }

        var lookup: MedlineLookup? = null
        // Without the key, lookup stays null; with it, getString requires both type and url.
        if(decodedObject.has("medlineLookup")){
            val obj1 = decodedObject.getJSONObject("medlineLookup")
            val lookupType = obj1.getString("type")
            val url = obj1.getString("url")
            lookup = MedlineLookup(lookupType,url)
        }


        // The remaining checks are nested in this order: loincId, id, type, resourceType, then
        // status together with hxLoincId, text and shortText. A failing level only logs, and
        // control falls through to the final return null.
        if(loincCode!=null){

            if(api.isVerbose){
                Log.d("verbose","creating observation from$obj")
                Log.d(TAG, "creating observation from$obj")
            }
            if(id!=null) {
                if(type!=null){
                    if(resourceType!=null){
                        if(api.isVerbose){
                            Log.d("verbose", "$TAG id=$id, resourceType=$resourceType, status=$status," +
                                    "date=$effectiveDateTime type=$type sourceId=$sourceId text=$text shortText=$shortText")
                            Log.d(TAG, "creating allergy from$obj")
                        }
                        if (status!= null && hxLoinc!=null && text!=null && shortText!=null) {
                            // hxLoincId, text and shortText are mandatory at this point: if any is
                            // absent, the else branch logs and null is returned.
                            // deduplicationKey receives the same value as hxLoincId.
                            val observation = Observation(
                                id = id,
                                type = type,
                                subType = subType,
                                position = position,
                                loincId = loincCode,
                                hxLoincId = hxLoinc,
                                text = text,
                                truncatedDate = date,
                                shortText = shortText,
                                sourceId = sourceId,
                                status = status,
                                date = effectiveDateTime,
                                deduplicationKey = hxLoinc,
                                resourceType = resourceType,
                                interpretation = interpretation,
                                referenceRanges = range,
                                metaData = null,
                                issuedDate = issued,
                                values = values,
                                medlineLookup = lookup
                            )
                            if(api.isVerbose){
                                Log.d("verbose","created Observation")
                                Log.d(TAG, "created Observation")
                            }
                            return observation
                        } else {
                            // This branch logs even when isVerbose is false, unlike the other
                            // failure branches.
                            Log.d("verbose","$TAG error creating ObservationBuilder instance\n one of id,resourceType,loincId,coding\n" +
                                    "type,sourceid, text,shortText,deduplicationKey was null")
                            Log.d(TAG, "error creating ObservationBuilder instance\n one of id,resourceType,loincId,coding\n" +
                                    "type,sourceid, text,shortText,deduplicationKey was null")
                        }
                    } else {
                        if(api.isVerbose){
                            Log.d("verbose","$TAG resourceType is null")
                            Log.d(TAG, "creating allergy from$obj")
                        }
                    }
                } else {
                    if(api.isVerbose){
                        Log.d("verbose","$TAG type is null")
                        Log.d(TAG, "creating allergy from$obj")
                    }
                }
            } else {
                if(api.isVerbose){
                    Log.d("verbose","$TAG id is null")
                    Log.d(TAG, "creating allergy from$obj")
                }
            }
        } else {
            if(api.isVerbose){
                Log.d("verbose","$TAG no loinc code from server $decodedObject")
                Log.d(TAG, " no loinc code from server $decodedObject")
            }
        }

        // Reached by every path that did not return an Observation above.
        return null
    }

    /**
     * Collects ValueQuantity items from obj's top-level valueQuantity and then from each component
     * entry that has one. The list is created as soon as either key is found, so a valueQuantity
     * that getValueQuantity cannot parse yields an empty list rather than null. Null is returned
     * only when no such key exists.
     */
    private fun getValueQantities(obj: JSONObject): MutableList<ValueQuantity>? {
        //get observation property values from fhir json
        var list: MutableList<ValueQuantity>? = null


        if(obj.has("valueQuantity")){
            val obj3 = obj.getValueQuantity()
            list = mutableListOf()
            if(obj3!=null)list.add(obj3)
        }
        if(obj.has("component")){

            val array = obj.getJSONArray("component")
            // Components without a valueQuantity key add nothing and do not create the list.
            for(i in 0..array.length()-1){
                val obj2 = array.getJSONObject(i)
                if(obj2.has("valueQuantity")){
                    val obj1 = obj2.getValueQuantity()
                    if(list==null)list = mutableListOf()
                    if(obj2.has("code")){
                        val obj2 = obj2.getJSONObject("code")
                        if(obj2.has("coding")){
                            val array2 = obj2.getJSONArray("coding")
                            if(array2.length()>0){
                                val obj3: JSONObject = array2.getJSONObject(0)
                                obj3.optString("code")
                            }
                        }
                    }

                    if(obj1!=null)list.add(obj1)
                }
            }


        }

        return list
    }

}
