/*
 * Maps a FHIR R2 Condition resource to a flat JSONObject and finds the first usable Condition in a
 * set of link entries. parse() copies status fields and normalises dates with trimDateStr into
 * dateRecorded, onsetDate and period. It copies code both onto the result and into a nested
 * codesArray, then stamps sourceId. parseCodes() walks the entries in order, hands each resource
 * to a fresh parser and returns the first raw resource together with its parsed form.
 */
package com.valdanix.android.hxservices.fhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils

import org.json.JSONObject

class FhirR2ConditionParser(
        var api: Api):FhirR2TypeParser {
    private var TAG="FhirR2ConditionParser"
    private fun addValue(resource:JSONObject , key:String, jsonObject:JSONObject){
        if(resource.has(key)){
            jsonObject.put(key , resource.getString(key))
        }
    }

    override fun parse(resource: JSONObject): JSONObject? {
        val utils = FhirR2Utils(api)

        if(api.isVerbose) {
            Log.d("verbose", "FhirR2ConditionParser")
            Log.d(TAG , "FhirR2ConditionParser")
        }
        // Only a present, different resourceType is rejected; an untyped resource is parsed as a
        // Condition.
        if(resource.has("resourceType")&&resource.getString("resourceType") != "Condition"){
            return null
        }
        val jObj = JSONObject()

        jObj.putValue("id", resource)
        jObj.putValue("clinicalStatus", resource)
        jObj.putValue("verificationStatus", resource)
        jObj.putValue("resourceType", resource)

        // servicedPeriod wins over serviceDate; a lone serviceDate becomes a period whose start
        // and end are the same trimmed date.
        if(resource.has("servicedPeriod")){
            val period = JSONObject()
            val servicedPeriod = resource.getJSONObject("servicedPeriod")
            if(servicedPeriod.has("start")) {
                val dateStr = servicedPeriod.getString("start")
                period.put("start" , dateStr.trimDateStr())
            }

            if(servicedPeriod.has("end")) {
                val dateStr = servicedPeriod.getString("end")
                period.put("end" , dateStr.trimDateStr())
            }

            jObj.put("dateRecorded" , period)
        }else if( resource.has("serviceDate")){

            val period = JSONObject()
            val dateStr = resource.getString("serviceDate").trimDateStr()
            period.put("start" , dateStr)
            period.put("end" , dateStr)
            jObj.put("dateRecorded", period)


        }
        // An onset date also fills period as a one-day range, which a non-null billable period
        // replaces below.
        if(resource.has("onsetDateTime")){
            val dateStr = resource.getString("onsetDateTime").trimDateStr()
            jObj.put("onsetDate" , dateStr)
            val servicedPeriod = JSONObject()
            servicedPeriod.put("start", dateStr)
            servicedPeriod.put("end",dateStr)
            jObj.put("period", servicedPeriod)
        }
        // This runs after the period branches, so a string dateRecorded replaces any dateRecorded
        // object built above; for a resource with both serviceDate and dateRecorded, the result
        // holds only the trimmed dateRecorded string.
        if(resource.has("dateRecorded")){
            val dateStr = resource.getString("dateRecorded")
            jObj.put("dateRecorded", dateStr.trimDateStr())
        }

        val period = utils.getBillablePeriod(resource)

        if(period != null){
            jObj.put("period",period)
        }

        // Holds only the code under "code", or stays empty when the resource has none; it is
        // attached as codesArray.
        val codesArray = JSONObject()
        jObj.putObject("code", resource)
        // Overwrites whatever putObject stored with the resource's own code object.
        if( resource.has("code")){
            val codes =resource.getJSONObject("code")
            jObj.put("code", codes)
            codesArray.put("code", codes)
        }
        if(api.currentCareService == null|| jObj.put("sourceId" , api.currentCareService?.id ) == null){
            jObj.put("sourceId","Unknown")
        }
        if(api.isVerbose) {
            Log.d("verbose", "jObj=$jObj")
            Log.d(TAG , "FhirR2ConditionParser")
        }
        jObj.put("codesArray",codesArray)
        if(api.isVerbose) {
            Log.d("verbose", "codesArray=$codesArray")
            Log.d(TAG, "codesArray=$codesArray")
        }

        return jObj
    }
    /**
     * Returns null as soon as an entry lacks a resource, even if later entries would parse, and
     * also when no entry yields a non-null result.
     */
    fun parseCodes(linkEntries:LinkEntries):Pair<JSONObject,JSONObject>?{
        // single entry for a Condition
        var resourceJson:JSONObject? = null
        var condition:JSONObject?=null
        var parser:FhirR2ConditionParser
        val count = linkEntries.entries.length()
        var entry:JSONObject
        for(i in 0 until count){
            if(api.isVerbose) {
                Log.d("verbose", "${TAG}method=parseCodes() i=$i")
                Log.d(TAG , "${TAG}method=parseCodes() i=$i")
            }
            entry = linkEntries.entries.getJSONObject(i)
            if(entry == null)
                continue
            if(entry.has("resource")) {
                resourceJson = entry.getJSONObject("resource")
            }else{
                if(api.isVerbose) {
                    Log.d("verbose", "$TAG method=parseCodes() no resource found in entry i=$i")
                    Log.d(TAG , " method=parseCodes() no resource found in entry i=")
                }
                return null
            }
            parser = FhirR2ConditionParser(api)
            condition = parser.parse(resourceJson)
            // Because parse returns null only for another resourceType, the first Condition or
            // untyped resource is the one returned.
            if(condition != null)
                return Pair(resourceJson, condition)
        }
        return null
    }
}
