/*
 * Turns a FHIR Procedure JSON resource and its server record into a Procedure HealthObject, or
 * null when required fields are missing. create takes the texts and the deduplication key from the
 * record's decodedObject, and the coding and type from the record itself. It may also swap the
 * default provider for one built by ProviderFactory from the full response. createOld, marked
 * deprecated, reads every field from the single resource object instead. Both use a fixed date
 * string when no date is found.
 */
package com.valdanix.android.hxservices.humana.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.epic.factories.ProviderFactory
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Api supplies the verbose flag, the source id through humanaApi, and the default provider through
 * epicApi.
 */
class ProcedureFactory(var api:Api) {

    private var TAG = "ProcedureFactory"

    /**
     * Returns null unless the server record's type is exactly "procedure". After that it requires
     * id, status, resourceType, coding, text, shortText and deduplicationKey. Once the type check
     * passes, serverObject must contain decodedObject, or getJSONObject throws.
     */
    fun create(obj: JSONObject, serverObject: JSONObject, responseJsonObj: JSONObject): HealthObject? {
        Log.d("output","building procedure")
        val id = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        var date: String? = null
        // When performedPeriod has both end and start, start is assigned last and wins; end is
        // used only when start is absent.
        if(obj.has("performedPeriod")){
            val obj1 = obj.getJSONObject("performedPeriod")
            if(obj1.has("end"))date = obj1.getString("end").trimDateStr()
            if(obj1.has("start"))date = obj1.getString("start").trimDateStr()
        }
        val type = if (serverObject.has("type")) serverObject.getString("type") else null

        // A missing type is null and also fails this comparison, so the method returns null before
        // decodedObject is touched.
        if(type!="procedure"){
            if(api.isVerbose){
                Log.d("verbose","$TAG type was not a procedure ")
                Log.d(TAG," type was not a procedure")
            }
            return null
        }
        val sourceId = api.humanaApi.getCareService()?.id ?: "Unknown"

        val decodedObject = serverObject.getJSONObject("decodedObject")
        val text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val deduplicationKey = if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null
        // The epicApi provider is the default. A record carrying provider_npi replaces it with
        // ProviderFactory's result built from responseJsonObj, unless that result is null.
        var emrProvider: Provider? = api.epicApi.getEmrProvider(obj, sourceId)

        if(obj.has("provider_npi")){
            val obj1 = ProviderFactory(api).create(obj,responseJsonObj)
            if(obj1!=null)emrProvider = obj1 as Provider
        }

        var coding: Coding? = null
        // A coding is built only when the object has both code and system; if either is missing,
        // coding stays null and the method returns null.
        if(serverObject.has("coding")){
            val obj1 = serverObject.getJSONObject("coding")
            val code = if(obj1.has("code")) obj1.getString("code") else null
            val system =  if(obj1.has("system")) obj1.getString("system") else null
            if(code!=null&&system!=null)coding = Coding(system = system,code=code)
        }

        val notPerformed = if (obj.has("notPerformed")) obj.getBoolean("notPerformed") else null

        // Without a performedPeriod date the fixed fallback string is used, so a missing date
        // never blocks creation.
        if(date==null)date = "1930-01-01"

        if (id != null && status != null && resourceType != null &&
                coding != null && text != null && shortText != null && deduplicationKey != null
        ) {

            if(api.isVerbose){
                Log.d("verbose",TAG +" error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey was null in $obj")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey was null in $obj")
            }
            val procedure = Procedure(id = id, sourceId = sourceId, resourceType = resourceType, text = text, shortText = shortText, date = date,
                    status = status, coding = coding, type = type, deduplicationKey = deduplicationKey, provider = emrProvider, organization = null)
            if(api.isVerbose){
                Log.d("verbose",TAG +" create() created procedure from $obj")
                Log.d(TAG," create() created procedure from $obj")
            }
            return procedure
        } else {
            return null
        }
    }

    /**
     * Reads id, date, texts, type and coding straight from one flat object, and takes the source
     * id from epicApi.getSourceId. It also requires type and notPerformed to be present. Unlike
     * create, it has no check that the type is "procedure".
     */
    @Deprecated("old")
    fun createOld(obj: JSONObject): HealthObject? {
        Log.d("output","building procedure")
        val id = if (obj.has("id")) obj.getString("id") else null
        val status = if (obj.has("status")) obj.getString("status") else null
        val resourceType = if (obj.has("resourceType")) obj.getString("resourceType") else null
        var date = if (obj.has("performedDateTime")) obj.getString("performedDateTime").trimDateStr() else null
        val type = if (obj.has("type")) obj.getString("type") else null
        val sourceId = api.epicApi.getSourceId(obj)
        val emrProvider: Provider? = api.epicApi.getEmrProvider(obj, sourceId)
        val text = if (obj.has("text")) obj.getString("text") else null
        val shortText = if (obj.has("shortText")) obj.getString("shortText") else null
        val deduplicationKey = if (obj.has("deduplicationKey")) obj.getString("deduplicationKey") else null

        var coding: Coding? = null
        // Here a coding object missing code or system makes getString throw rather than returning
        // null.
        if(obj.has("coding")){
            val obj1 = obj.getJSONObject("coding")
            val code = obj1.getString("code")
            val system = obj1.getString("system")
            coding = Coding(system = system, code = code )
        }

        val notPerformed = if (obj.has("notPerformed")) obj.getBoolean("notPerformed") else null

        if(date==null)date = "1930-01-01"

        if (id != null && status != null && resourceType != null &&
                coding != null && type != null && text != null && shortText != null && deduplicationKey != null &&
                notPerformed != null) {

            if(api.isVerbose){
                Log.d("verbose",TAG +" error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $obj")
            }
            val procedure = Procedure(id = id, sourceId = sourceId, resourceType = resourceType, text = text, shortText = shortText, date = date,
                    status = status, coding = coding, type = type, deduplicationKey = deduplicationKey, provider = emrProvider, organization = null)
            if(api.isVerbose){
                Log.d("verbose",TAG +" create() created procedure from $obj")
                Log.d(TAG," create() created procedure from $obj")
            }
            return procedure
        } else {
            return null
        }
    }

}
