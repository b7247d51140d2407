/*
 * Turns one procedure JSON record into a Procedure health object, returning null instead of a
 * partial object when a required field is absent. Each of the three builders reads fields with
 * has/get pairs, so a missing key becomes null, while a coding object lacking "code" or "system"
 * throws JSONException to the caller. They differ in where the date and source id come from.
 * create reads "date" and uses the care service on api.vaApi, the one-argument createOld trims
 * "performedDateTime" and asks api.epicApi, and the two-argument createOld also takes type, coding
 * and the text fields from a server object. All three resolve the provider through
 * api.epicApi.getEmrProvider.
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the Api whose vaApi and epicApi supply source ids and providers, and whose isVerbose flag
 * turns on the extra logging in every builder.
 */
class ProcedureFactory(var api: Api){
    private var TAG = "ProcedureFactory"

    @Throws(JSONException::class)
    fun create(obj: JSONObject):HealthObject?{
        Log.d("output","building procedure")

        val id = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        val date = if (obj.has("date")) obj.getString("date") else null
        val type = if (obj.has("type")) obj.getString("type") else null
        // The source id is not read from obj: it is the care service's id for every record, or the
        // literal "Unknown" when the api has no care service, so Procedure always gets a non-null
        // sourceId.
        val emrSourceId = when (val x=api.vaApi.careService) {
            null -> "Unknown"
            else -> x.id
        }
        val text = if (obj.has("text")) obj.getString("text") else null
        val shortText = if (obj.has("shortText")) obj.getString("shortText") else null
        val deduplicationKey = if (obj.has("deduplicationKey")) obj.getString("deduplicationKey") else null

        // A present "coding" value must be a JSON object holding both "code" and "system";
        // otherwise getJSONObject or getString throws JSONException instead of yielding null.
        val coding = if (obj.has("coding")) {
            val codingObj = obj.getJSONObject("coding")
            val code = codingObj.getString("code")
            val system = codingObj.getString("system")
            Coding(system,code)
        }else null

        // getBoolean accepts a JSON boolean or the strings "true"/"false" and throws on anything
        // else; a missing key leaves null, which rejects the record below.
        val notPerformed: Boolean? = if (obj.has("notPerformed")) obj.getBoolean("notPerformed") else null
        Log.d("output","creating procedure")

        // fallback date when the record carries none
        val procedureDate=if (date!=null) date else "1930-01-01"

        // Every field except date is required. For example, a record lacking only "notPerformed"
        // returns null, while one lacking only "date" is still built with the fallback date.
        return if (id != null &&
            status != null &&
            resourceType != null &&
            coding != null&&
            type != null &&
            text != null &&
            shortText != null &&
            deduplicationKey != null &&
            notPerformed != null) {
            if (api.isVerbose){Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj");Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")}

            // The provider lookup runs only after the checks pass, so rejected records never reach
            // epicApi.
            val emrProvider = api.epicApi.getEmrProvider(obj, emrSourceId)

            // Arguments after the first are named, so their order is free, but the trailing null
            // is positional and must stay last.
            val pr = Procedure(id = id, sourceId = emrSourceId,resourceType = resourceType,
                text = text,shortText = shortText,date= procedureDate,status = status,coding = coding,type= type,
                deduplicationKey = deduplicationKey, provider = emrProvider, null)
            if (api.isVerbose){Log.d("verbose", "$TAG create() created procedure from $obj");Log.d(TAG, " create() created procedure from $obj")}
            pr
        } else {
            null
        }
    }

    @Deprecated("old")
    @Throws(JSONException::class)
    fun createOld(obj: JSONObject):HealthObject?{
        Log.d("output","building procedure")

        val id = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        val date = if (obj.has("performedDateTime")) {
            val  s=obj.getString("performedDateTime")
            s.trimDateStr()
        }
        else null
        val type = if (obj.has("type")) obj.getString("type") else null
        val emrSourceId = api.epicApi.getSourceId(obj)
        val emrProvider = api.epicApi.getEmrProvider(obj,emrSourceId)
        val text = if (obj.has("text")) obj.getString("text") else null
        val shortText = if (obj.has("shortText")) obj.getString("shortText") else null
        val deduplicationKey = if (obj.has("deduplicationKey")) obj.getString("deduplicationKey") else null
        val coding = if (obj.has("coding")) {
            val codingObj = obj.getJSONObject("coding")

            val code = codingObj.getString("code")
            val system = codingObj.getString("system")
            Coding(system,code)
        }else null
        val notPerformed: Boolean? = if (obj.has("notPerformed")) obj.getBoolean("notPerformed") else null

        val procedureDate=if (date!=null) date else "1930-01-01"
        return if (id != null &&
            status != null &&
            resourceType != null &&
            coding != null &&
            type != null &&
            text != null &&
            shortText != null &&
            deduplicationKey != null &&
            notPerformed != null) {
            if (api.isVerbose){Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj");Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")}

            val pr = Procedure(id = id, sourceId = emrSourceId,resourceType = resourceType, text = text,shortText = shortText,date= procedureDate,status = status,coding = coding,type= type,
                deduplicationKey = deduplicationKey, provider = emrProvider, null)
            if (api.isVerbose){Log.d("verbose", "$TAG create() created procedure from $obj");Log.d(TAG, " create() created procedure from $obj")}
            pr
        } else {
            null
        }
    }

    @Throws(JSONException::class)
    fun createOld(obj: JSONObject,serverObject:JSONObject):HealthObject?{
        Log.d("output","building procedure")
        val id = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        val date = if (obj.has("performedDateTime")) {
            val  s=obj.getString("performedDateTime")
            s.trimDateStr()
        }
        else null
        val type = if (serverObject.has("type")) serverObject.getString("type") else null
        // Only a type of exactly "procedure" is accepted. A missing type is null and also returns
        // null here, before any other server field is read.
        if (type != "procedure") {
            if (api.isVerbose){Log.d("verbose", "$TAG type was not a procedure ");Log.d(TAG, " type was not a procedure")}
            return null
        }

        // The source id is taken from obj through vaApi, while the provider below is still
        // resolved through epicApi.
        val emrSourceId = api.vaApi.getSourceId(obj)
        // getJSONObject throws JSONException when "decodedObject" is absent or not an object, so
        // such a server object fails rather than returning null.
        val o2 = serverObject.getJSONObject("decodedObject")

        val text = if (o2.has("text")) o2.getString("text") else null
        val shortText = if (o2.has("shortText")) o2.getString("shortText") else null
        val deduplicationKey = if (o2.has("deduplicationKey")) o2.getString("deduplicationKey") else null

        val emrProvider = api.epicApi.getEmrProvider(obj,emrSourceId)

        val coding = if (serverObject.has("coding")) {
            val codingObj = serverObject.getJSONObject("coding")

            val code = codingObj.getString("code")
            val system = codingObj.getString("system")
            Coding(system,code)
        }else null
        val notPerformed: Boolean? = if (obj.has("notPerformed")) obj.getBoolean("notPerformed") else null

        val procedureDate=if (date!=null) date else "1930-01-01"


        // type is already known to be "procedure" at this point, so its check here always passes.
        return if (id != null &&
            status != null &&
            resourceType != null &&
            coding != null &&
            type != null &&
            text != null &&
            shortText != null &&
            deduplicationKey != null &&
            notPerformed != null) {
            if (api.isVerbose){Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj");Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")}

            val pr = Procedure(id = id, sourceId = emrSourceId,resourceType = resourceType, text = text,shortText = shortText,date= procedureDate,status = status,coding = coding,type= type, deduplicationKey = deduplicationKey, provider = emrProvider, null)
            if (api.isVerbose){Log.d("verbose", "$TAG create() created procedure from $obj");Log.d(TAG, " create() created procedure from $obj")}
            pr
        } else {
            null
        }
    }
}
