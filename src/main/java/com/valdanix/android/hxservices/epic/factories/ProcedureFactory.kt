/*
 * Builds a Procedure health object from FHIR-style JSON, or returns null when the input does not
 * qualify. The first overload splits its input: the resource (obj) supplies id, status,
 * resourceType, performedDateTime and notPerformed, while a server wrapper supplies type,
 * decodedObject and coding. The deprecated overload reads every field from a single object. Both
 * overloads fall back to a fixed date when none is given, and return null with verbose logging
 * when a required field is absent.
 */
package com.valdanix.android.hxservices.epic.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONObject

/**
 * The api supplies the verbosity flag, the care service, and the EMR provider and source id
 * lookups that both overloads depend on.
 */
class ProcedureFactory (var api: Api){
    private var TAG = "ProcedureFactory"
    fun createOld(obj: JSONObject,serverObject:JSONObject): HealthObject?{
        Log.d("output","building procedure")

        val id = if(obj.has("id") ) obj.getString(
            "id") else null
        val status = if(obj.has("status")  ) obj.getString(
            "status") else null
        val resourceType = if(obj.has("resourceType")  ) obj.getString(
            "resourceType") else null
        // A missing performedDateTime is not fatal here. It is replaced by the fallback date below
        // and is left out of the null check.
        val date = if(obj.has("performedDateTime")  ) obj.getString(
            "performedDateTime").trimDateStr() else null


        val type = if(serverObject.has("type")  ) serverObject.getString("type") else null

        // This check runs before the care service and decodedObject are read, so a wrapper of
        // another type returns null even when it lacks decodedObject. A missing type key yields a
        // null type, which also fails this comparison, so type is known to be non-null past this
        // point.
        if(type != "procedure"){
            if(api.isVerbose){
                Log.d("verbose","$TAG type was not a procedure ")
                Log.d(TAG," type was not a procedure")
            }
            return null
        }

        // Falls back to "Unknown" only when no care service is set
        var sourceId: String = ""
        api.epicApi.careService?.let { sourceId = it.id } ?: run { sourceId = "Unknown" }

        // getJSONObject throws JSONException rather than returning null when decodedObject is
        // missing or is not an object. Only wrappers of type "procedure" reach this line.
        val decodedObject = serverObject.getJSONObject("decodedObject")

        val text = if(decodedObject.has("text")) decodedObject.getString(
            "text") else null
        val shortText = if(decodedObject.has("shortText")) decodedObject.getString(
            "shortText") else null
        val deduplicationKey = if(decodedObject.has("deduplicationKey")) decodedObject.getString(
            "deduplicationKey") else null
        // The EMR provider is resolved from the resource obj, not from the wrapper, using the
        // sourceId chosen above.
        val emrProvider = api.epicApi.getEmrProvider(obj, sourceId)

        // When coding is present, both code and system must exist. getString throws if either is
        // missing, so a partial coding escapes as an exception instead of producing a null result.
        val coding = if(serverObject.has("coding")){
            val coding = serverObject.getJSONObject("coding")
            val code = coding.getString("code")
            val system = coding.getString("system")
            Coding(system,code)
        }else{ null }

        // notPerformed is only required to be present. Its value is never passed to Procedure, and
        // getBoolean throws if the value is not a boolean or a "true"/"false" string.
        val notPerformed = if(obj.has("notPerformed")) obj.getBoolean("notPerformed") else null

        // For example, an obj without performedDateTime still yields a procedure, dated
        // "1930-01-01".
        val dateStr = date ?: "1930-01-01"

        // The date is not tested here because dateStr always has a value by this point.
        if(id == null || status == null || resourceType == null || coding == null || type  == null
            || text == null || shortText == null || deduplicationKey == null || notPerformed == null){
            if(api.isVerbose){
                Log.d("verbose","$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey" +
                        ",notPerformed was null in $obj")
                }
            return null
        }

        val procedure = Procedure(id,sourceId,resourceType,text,shortText,
            dateStr,status,coding,type,deduplicationKey,emrProvider,null)

        if(api.isVerbose){
            Log.d("verbose","$TAG create() created procedure from $obj")
            Log.d(TAG," create() created procedure from $obj")
        }

        return  procedure

    }

    @Deprecated("old")
    fun createOld(obj: JSONObject): HealthObject?{
        Log.d("output","building procedure")

        val id = if(obj.has("id") ) obj.getString(
            "id") else null
        val status = if(obj.has("status")  ) obj.getString(
            "status") else null
        val resourceType = if(obj.has("resourceType")  ) obj.getString(
            "resourceType") else null
        val date = if(obj.has("performedDateTime")  ) obj.getString(
            "performedDateTime").trimDateStr() else null


        val type = if(obj.has("type")  ) obj.getString("type") else null
        val sourceId = api.epicApi.getSourceId(obj)
        val emrProvider = api.epicApi.getEmrProvider(obj, sourceId)


        val text = if(obj.has("text")) obj.getString(
            "text") else null
        val shortText = if(obj.has("shortText")) obj.getString(
            "shortText") else null
        val deduplicationKey = if(obj.has("deduplicationKey")) obj.getString(
            "deduplicationKey") else null
        val coding = if(obj.has("coding")){
            val coding = obj.getJSONObject("coding")
            val code = coding.getString("code")
            val system = coding.getString("system")
            Coding(system,code)
        }else{ null }

        val notPerformed = if(obj.has("notPerformed")) obj.getBoolean("notPerformed") else null

        val dateStr = date ?: "1930-01-01"

        if(id == null || status == null || resourceType == null || coding == null || type  == null
            || text == null || shortText == null || deduplicationKey == null || notPerformed == null){
            if(api.isVerbose){
                Log.d("verbose","$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey" +
                        ",notPerformed was null in $obj")
                }
            return null
        }

        val procedure = Procedure(id,sourceId,resourceType,text,shortText,
            dateStr,status,coding,type,deduplicationKey,emrProvider,null)

        if(api.isVerbose){
            Log.d("verbose","$TAG create() created procedure from $obj")
            Log.d(TAG," create() created procedure from $obj")
        }

        return  procedure

    }



}
