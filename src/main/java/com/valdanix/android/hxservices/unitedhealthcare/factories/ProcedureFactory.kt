/*
 * Turns procedure JSON into Procedure objects through two createOld overloads, both of which
 * return null when a required field is missing. The deprecated one-argument form reads everything
 * from one object and takes sourceId and the provider from the api's epicApi. The two-argument
 * form takes id, status, resourceType, performedDateTime and notPerformed from the resource, type
 * and coding from the server wrapper, and text, shortText and deduplicationKey from the wrapper's
 * decodedObject, with sourceId from the care service. Both fall back to the fixed date
 * "1930-01-01" when performedDateTime is missing.
 */
package com.valdanix.android.hxservices.unitedhealthcare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class ProcedureFactory( var api: Api) {
    private var TAG = "ProcedureFactory"

    /**
     * Requires id, status, resourceType, coding, type, text, shortText, deduplicationKey and
     * notPerformed to all be present, with notPerformed included; only the date may be missing.
     */
    @Deprecated("old")
    fun createOld(obj:JSONObject):HealthObject?  {
        // In both overloads this first log line is written on every call, regardless of the
        // verbose flag.
        Log.d("output","building procedure")
        val id = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        var date: String? = null
        if (obj.has("performedDateTime")) {

            date = obj.getString("performedDateTime").trimDateStr()
        }
        val type:String? = if (obj.has("type")) obj.getString("type") else null
        val sourceId = api.epicApi.getSourceId(obj)

        val emrProvider = api.epicApi.getEmrProvider(obj,sourceId)
        val text = if (obj.has("text")) obj.getString("text") else null
        val shortText = if (obj.has("shortText")) obj.getString("shortText") else null
        val deduplicationKey = if (obj.has("deduplicationKey")) obj.getString("deduplicationKey") else null
        var coding:Coding? = null
        if (obj.has("coding")) {
            val codingObject = obj.getJSONObject("coding")
            // getString throws a JSONException when the coding object lacks code or system, so a
            // malformed coding fails the call instead of returning null.
            val code = codingObject.getString("code")
            val system = codingObject.getString("system")
            coding = Coding(system,code)
        }
        val notPerformed = if (obj.has("notPerformed")) obj.getBoolean("notPerformed") else null
        // When performedDateTime is absent the date falls back to this fixed string, so a
        // procedure is never dropped for lacking a date.
        val procedureDate = date?:"1930-01-01"
        if (id == null || status == null || resourceType == null || coding == null || type == null || text == null || shortText == null || deduplicationKey == null || notPerformed == null) {
            if (api.isVerbose) {
                Log.d("verbose","$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")
            }
            return null
        }
        val procedure = Procedure(id=id, sourceId=sourceId,resourceType=resourceType,text=text,shortText=shortText,date=procedureDate,status=status,coding=coding,
            deduplicationKey=deduplicationKey,type=type,provider=emrProvider,organization=null)
        if (api.isVerbose) {
            Log.d("verbose","$TAG create() created procedure from $obj")
            Log.d(TAG," create() created procedure from $obj")
        }
        return procedure
    }
    /**
     * Expects the raw resource plus a server wrapper; once the wrapper's type is "procedure" it
     * must also hold decodedObject, or getJSONObject throws.
     */
    fun createOld(obj: JSONObject, serverObject:JSONObject):HealthObject?  {
        Log.d("output","building procedure")
        val id = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        var date: String? = null
        if (obj.has("performedDateTime")) {

            date = obj.getString("performedDateTime").trimDateStr()
        }
        val type:String? = if (serverObject.has("type")) serverObject.getString("type") else null
        // Only server objects whose type is "procedure" go on; any other type, or a missing one,
        // returns null.
        if (type != "procedure" ) {
            if (api.isVerbose) {
                Log.d("verbose","$TAG type was not a procedure ")
                Log.d(TAG," type was not a procedure")
            }
            return null
        }
        // sourceId falls back to "Unknown" when no care service id is set, and that value is also
        // handed to epicApi.getEmrProvider below.
        val sourceId = api.unitedHealthcareApi.careService?.id?:"Unknown"

        val decodedObject = serverObject.getJSONObject("decodedObject")

        val emrProvider = api.epicApi.getEmrProvider(obj,sourceId)
        val text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val deduplicationKey = if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null
        var coding:Coding? = null
        if (serverObject.has("coding")) {
            val codingObject = serverObject.getJSONObject("coding")
            val code = codingObject.getString("code")
            val system = codingObject.getString("system")
            coding = Coding(system,code)
        }
        val notPerformed = if (obj.has("notPerformed")) obj.getBoolean("notPerformed") else null
        val procedureDate = date?:"1930-01-01"
        // Unlike the deprecated form, this check does not require notPerformed, and type needs no
        // check because only "procedure" reaches this point, which is why Procedure gets that
        // literal.
        if (id == null || status == null || resourceType == null || coding == null || text == null || shortText == null || deduplicationKey == null ) {
            if (api.isVerbose) {
                Log.d("verbose","$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")
            }
            return null
        }
        val procedure = Procedure(id=id, sourceId=sourceId,resourceType=resourceType,text=text,shortText=shortText,date=procedureDate,status=status,coding=coding,
            deduplicationKey=deduplicationKey,type="procedure",provider=emrProvider,organization=null)
        if (api.isVerbose) {
            Log.d("verbose","$TAG create() created procedure from $obj")
            Log.d(TAG," create() created procedure from $obj")
        }
        return procedure
    }

}
