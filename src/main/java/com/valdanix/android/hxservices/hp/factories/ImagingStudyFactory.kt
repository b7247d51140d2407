/*
 * Turns one imaging-study entry of a resource into an ImagingStudy health object, and in a
 * deprecated path builds a Procedure from a flat JSON record. create() takes id, status and
 * resource type from resourceJson, and type, sequence, coding and decoded text from serverObject.
 * It then finds the matching entry in resourceJson's item array for the serviced period and looks
 * up an optional principal diagnosis in codesJson. Provider and organization come from FhirR2Utils
 * using npis, localObject and the source id, and a missing required piece makes create() return
 * null.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.ImagingStudy
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the Api whose verbose flag gates logging and whose medicareApi supplies source ids;
 * create() builds a fresh FhirR2Utils from it on each call.
 */
class ImagingStudyFactory(var api: Api) {
    private val TAG = "ImagingStudyFactory"
    /**
     * Returns null when serverObject has a type other than imaging study or no type, sequence or
     * decodedObject, when no item matches the sequence, or when id, status, resourceType or coding
     * is missing.
     */
    fun create(npis: JSONObject, codesJson: JSONObject, resourceJson: JSONObject, localObject: JSONObject, serverObject: JSONObject): HealthObject? {
        val fhirr2Utils = FhirR2Utils(this.api)
        Log.d("output", "building imaging study test")

        var id:String? = null
        if(resourceJson.has(OutputModelConstants.id)){
            id = resourceJson.getString(OutputModelConstants.id)
        }
        var type: String?=null
        // An absent type does not return here; type stays null and the later null check rejects
        // the record, so an absent type and a wrong type both yield null.
        if(serverObject.has(OutputModelConstants.type)){
            type = serverObject.getString(OutputModelConstants.type)
            if(type != OutputModelConstants.imagingStudy){
                return null
            }
        }

        // sequence selects which entry of the resource's item array this object describes, so
        // without it no item can be located.
        if (!serverObject.has("sequence")) {
            if(this.api.isVerbose) {
                Log.d("verbose","$TAG no sequence number create() for id=$id")
                Log.d(TAG, "no sequence number aborting create() for id=$id")
            }
            return null
        }
        // getInt throws JSONException when the value cannot be read as an int, so a non-numeric
        // sequence escapes as an exception rather than a null return.
        val sequence = serverObject.getInt("sequence")
        val items: JSONArray = resourceJson.optJSONArray("item") ?: return null
        // A null from getSequenceObjInItemsArray aborts creation; the returned item supplies only
        // the serviced period below.
        val item: JSONObject = fhirr2Utils.getSequenceObjInItemsArray(items, sequence) ?: return null

        if (!serverObject.has("decodedObject")) {
            return null
        }

        // Coding is optional here, and any of its three parts may be null; a null coding is
        // rejected only later, after provider and organization are built.
        var coding: Coding? = null
        if (serverObject.has("coding")) {
            val codingJSON = serverObject.getJSONObject("coding")
            val code = if (codingJSON.has("code")) codingJSON.getString("code") else null
            val system = if (codingJSON.has("system")) codingJSON.getString("system") else null
            val display = if (codingJSON.has("display")) codingJSON.getString("display") else null

            coding = Coding(system, code, display)
        }
        val decodedObject = serverObject.getJSONObject("decodedObject")

        // Each of these three returns null at once when its key is absent, so none is null past
        // this point.
        val text = if (decodedObject.has(OutputModelConstants.text)) decodedObject.getString(OutputModelConstants.text) else return null
        val shortText = if (decodedObject.has(OutputModelConstants.shortText)) decodedObject.getString(OutputModelConstants.shortText) else return null
        val deduplicationKey = if (decodedObject.has(OutputModelConstants.deduplicationKey)) decodedObject.getString(OutputModelConstants.deduplicationKey) else return null

        val status = if (resourceJson.has(OutputModelConstants.status)) resourceJson.getString(OutputModelConstants.status) else null
        val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null

        // Both ends start at beginningOfTime, so a study without a serviced period, or with only
        // one end given, still carries a filled period.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime

        // Only the matched item's servicedPeriod is read, never one on the resource itself; each
        // present end goes through trimDateStr and an absent end keeps beginningOfTime.
        if( item.has("servicedPeriod")){
            var json = item.getJSONObject("servicedPeriod")
            if(json.has(OutputModelConstants.start)){
                val start = json.getString(OutputModelConstants.start)
                period.start = start.trimDateStr()
            }
            period.end = CommonConstants.beginningOfTime
            if(json.has(OutputModelConstants.end)){
                val end = json.getString(OutputModelConstants.end)
                period.end = end.trimDateStr()
            }
        }

        val sourceId = this.api.medicareApi.getSourceId(resourceJson)
        if (id == null || status == null || resourceType == null  || type == null || text == null || shortText == null ) {
            if(this.api.isVerbose) {
                Log.d("verbose","$TAG error creating imaging study test one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey was null in $resourceJson")
                Log.d(TAG," error creating imaging study test one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey was null in $resourceJson")
            }
            return null
        }
        var diagnosis: Diagnosis? = null
        // The diagnosis key is derived from the resource id: id "abc" gives
        // "abc_imaging_study_principal_diagnosis". A diagnosis is attached only when that entry
        // exists and has a decodedObject; otherwise it stays null and the study is still built.
        val diagnosisKey = id +"_imaging_study_principal_diagnosis"
        if(codesJson.has(diagnosisKey)){
            val diagnosisJson = codesJson.getJSONObject(diagnosisKey)
            if(diagnosisJson.has("decodedObject")) {
                diagnosis = fhirr2Utils.createDiagnosis(diagnosisJson)
            }
        }
        val provider = fhirr2Utils.buildProviderFrom(npis,localObject, sourceId)
        val organization = fhirr2Utils.createOrganizationFrom(npis,localObject,sourceId)
        if(coding == null){ return null}
        val immagingStudy = ImagingStudy(id, sourceId, type, coding, diagnosis, text, shortText, status, resourceType, period, deduplicationKey, provider, organization)
        if (this.api.isVerbose) {
            Log.d("verbose","$TAG create() created imagingstudy test from $resourceJson")
            Log.d(TAG," create() created imagingstudy test from $resourceJson")
        }
        return immagingStudy
    }

    /**
     * Builds a Procedure, not an ImagingStudy, from an object holding every field at top level,
     * taking the source id from epicApi instead of medicareApi.
     */
    @Deprecated("old")
    fun createOld(resourceJson:JSONObject): HealthObject?{
        Log.d("output","building procedure")
        val id = if (resourceJson.has("id")) resourceJson.getString("id") else null
        val status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        var performedDate: String? = null
        if(resourceJson.has("performedDateTime")){
            val tmp = resourceJson.getString("performedDateTime")
            performedDate = tmp.trimDateStr()
        }
        val type = if (resourceJson.has("type")) resourceJson.getString("type") else null
        val sourceId = this.api.epicApi.getSourceId(resourceJson)

        val text = if (resourceJson.has("text")) resourceJson.getString("text") else null
        val shortText = if (resourceJson.has("shortText")) resourceJson.getString("shortText") else null
        val deduplicationKey = if (resourceJson.has("deduplicationKey")) resourceJson.getString("deduplicationKey") else null

        var coding: Coding? = null
        if (resourceJson.has("coding")) {
            val codingJSON = resourceJson.getJSONObject("coding")
            // Inside a present coding object, code and system are read with getString, which
            // throws JSONException when either key is absent.
            val code = codingJSON.getString("code")
            val system = codingJSON.getString("system")
            coding = Coding(system, code)
        }

        val notPerformed: Boolean? = if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null
        // A missing performedDateTime falls back to a fixed date string, so date is never null by
        // the time of the check below.
        val date = if(performedDate == null)  "1930-01-01" else performedDate


        if (id == null || status == null || resourceType == null || coding == null || type == null || text == null || shortText == null || deduplicationKey == null || notPerformed == null) {
            if(this.api.isVerbose) {
                Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            return null
        }
        val procedure = Procedure(id, sourceId, resourceType, text, shortText, date, status, coding, type, deduplicationKey,null,null)
        if (this.api.isVerbose) {
            Log.d("verbose","$TAG create() created procedure from $resourceJson")
            Log.d(TAG," create() created procedure from $resourceJson")
        }
        return procedure
    }
}
