/*
 * Builds a DiagnosticTest health object from one claim item by merging three JSON inputs. The
 * local record supplies the id, the item sequence number and the principal flag. The claim
 * resource supplies the item array, status and resource type, and the server object supplies the
 * decoded text fields, the type and the coding. create() returns null as soon as a required piece
 * is absent or the server type is not the diagnostic-test type, and resolves provider and
 * organization through FhirR2Utils only after validation passes. createOld() is a deprecated path
 * that reads a flat resource and yields a Procedure instead.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.DiagnosticTest
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * Holds the Api whose verbose flag and Medicare and Epic source-id helpers are used by both
 * builders.
 */
class DiagnosticTestFactory(var api: Api) {
    private var TAG = "DiagnosticTestFactory"
    
    /**
     * Missing keys produce null rather than an exception, but org.json getters still throw
     * JSONException when a key holds the wrong kind of value, for example a non-numeric sequence.
     */
    fun create(npis: JSONObject, codesJson: JSONObject, originalMap: MutableMap<String, JSONObject>, localObject: JSONObject, resourceJson: JSONObject, serverObject: JSONObject): HealthObject? {
        var utils = FhirR2Utils(api)

        Log.d("output", "building diagnostic test")
        
        // The id is taken from the local record, not from the resource; a missing id is left null
        // here and rejected by the combined check further down.
        var id:String? = if(localObject.has(OutputModelConstants.id)) localObject.getString(OutputModelConstants.id) else null

        // The sequence number picks which entry of the resource's item array this test describes,
        // so without it there is nothing to build; the reason is logged only in verbose mode.
        if(!localObject.has("sequence")) {
            if(api.isVerbose()) {
                Log.d("verbose","$TAG no sequence number create() for id=$id")
                Log.d(TAG,"no sequence number aborting create() for id=$id")
            }
            return null
        }
        var sequenceNumber = localObject.getInt("sequence")

        // A resource without an "item" array builds no test.
        var itemsArray = resourceJson.optJSONArray("item")?:return null
        // Finds the item whose sequence matches; a sequence with no matching item also yields
        // null.
        var sequenceObjInItemsArray = utils.getSequenceObjInItemsArray(itemsArray,sequenceNumber)?:return null
        
        if(!serverObject.has("decodedObject")) {
            return null
        }
        var decodedObject = serverObject.getJSONObject("decodedObject")


        // The type must be present and equal the diagnostic-test constant, so a server object
        // carrying any other type is rejected here.
        var type: String? = if(!serverObject.has(OutputModelConstants.type)) {
            return null
        } else {
            serverObject.getString(OutputModelConstants.type)
        }
        if(type!=OutputModelConstants.diagnosticTest) {
            return null
        }
        // Text, shortText and deduplicationKey come from the decoded object and are each
        // mandatory, so they reach the constructor below as non-null strings.
        var text = if(!decodedObject.has(OutputModelConstants.text)) {
            return null
        } else {
            decodedObject.getString(OutputModelConstants.text)
        }
        var shortText = if(!decodedObject.has(OutputModelConstants.shortText)) {
            return null
        } else {
            decodedObject.getString(OutputModelConstants.shortText)
        }
        var deduplicationKey = if(!decodedObject.has(OutputModelConstants.deduplicationKey)) {
            return null
        } else {
            decodedObject.getString(OutputModelConstants.deduplicationKey)
        }

        // Status and resourceType are optional at this point; a missing value is caught by the
        // combined null check rather than by an early return.
        var status: String? = if(!resourceJson.has("status"))null else resourceJson.getString("status")

        var resourceType: String? = if(!resourceJson.has("resourceType"))null else resourceJson.getString("resourceType")


        // Both ends default to the beginning-of-time constant, so a test without dates still
        // carries a full period.
        var servicedPeriod = DatePeriod()
        servicedPeriod.start = CommonConstants.beginningOfTime
        servicedPeriod.end = CommonConstants.beginningOfTime

        if(sequenceObjInItemsArray.has("servicedPeriod")) {
            var servicedPeriodObj = sequenceObjInItemsArray.getJSONObject("servicedPeriod")
            if (servicedPeriodObj.has("start")) {
                servicedPeriod.start = servicedPeriodObj.getString("start").trimDateStr()
            }
            // The end is reset before its lookup, so a period object with a start but no end ends
            // at the beginning-of-time constant.
            servicedPeriod.end = CommonConstants.beginningOfTime
            if (servicedPeriodObj.has("end")) {
                servicedPeriod.end = servicedPeriodObj.getString("end").trimDateStr()
            }
        }

        // Each coding field is optional and becomes null when absent, but the coding object itself
        // must exist for the test to be built.
        var coding: Coding? = if(!serverObject.has("coding")) {
            null
        } else {
            val codingObj = serverObject.getJSONObject("coding")
            var code = if (codingObj.has("code")) codingObj.getString("code") else null
            var system = if (codingObj.has("system")) codingObj.getString("system") else null
            var display = if (codingObj.has("display")) codingObj.getString("display") else null
            Coding(
                system = system,
                code = code,
                display = display
            )
        }

        // A missing isPrincipal flag counts as false.
        var principal = if (localObject.has("isPrincipal")) localObject.getBoolean("isPrincipal") else false

        var sourceId = api.medicareApi.getSourceId(resourceJson)

        // Only these four are checked because type, text, shortText and deduplicationKey have
        // already caused an early return when absent.
        if (id==null||status==null||coding==null||resourceType==null) {
            if(api.isVerbose()) {
                Log.d("verbose","$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            return null
        } else {
            // Provider and organization are looked up only after validation succeeds, using the
            // local record and the source id.
            var provider = utils.buildProviderFrom(npis, localObject, sourceId)
            var organization = utils.createOrganizationFrom(npis, localObject, sourceId)
            var obj = DiagnosticTest(
                id = id,
                sourceId = sourceId,
                type = type!!,
                coding = coding,
                text = text,
                shortText = shortText,
                isPrincipal = principal,
                status = status,
                resourceType = resourceType,
                period = servicedPeriod,
                deduplicationKey = deduplicationKey,
                provider = provider,
                organization = organization
            )
            if(api.isVerbose()) {
                Log.d("verbose","$TAG create() created diagnostic test from $resourceJson")
                Log.d(TAG, " create() created diagnostic test from $resourceJson")
            }

            return obj
        }
    }

    /**
     * Reads every field flat from the resource itself, takes its source id from the Epic helper
     * rather than the Medicare one, and returns a Procedure with no provider or organization.
     */
    @Deprecated("old")
    fun createOld(resourceJson: JSONObject): HealthObject? {
        Log.d("output","building procedure")
        var id:String? = if(!resourceJson.has("id"))null else resourceJson.getString("id")

        var status: String? = if(!resourceJson.has("status"))null else resourceJson.getString("status")

        var resourceType: String? = if(!resourceJson.has("resourceType"))null else resourceJson.getString("resourceType")

        var procedureDate: String? = if(!resourceJson.has("performedDateTime"))null else {
            resourceJson.getString("performedDateTime").trimDateStr()
        }

        var type: String? = if(!resourceJson.has("type"))null else resourceJson.getString("type")

        var sourceId = api.epicApi.getSourceId(resourceJson)

        var text: String? = if(!resourceJson.has("text"))null else resourceJson.getString("text")

        var shortText: String? = if(!resourceJson.has("shortText"))null else resourceJson.getString("shortText")

        var deduplicationKey: String? = if(!resourceJson.has("deduplicationKey"))null else resourceJson.getString("deduplicationKey")

        // Unlike create(), code and system are read with getString, so a coding object missing
        // either one throws JSONException instead of returning null.
        var coding: Coding? = if(!resourceJson.has("coding")) {
            null
        } else {
            val codingObj = resourceJson.getJSONObject("coding")
            var code = codingObj.getString("code")
            var system = codingObj.getString("system")
            Coding(
                system = system,
                code = code
            )
        }

        var notPerformed = if(!resourceJson.has("notPerformed")) null else resourceJson.getBoolean("notPerformed")

        // A missing performedDateTime falls back to a fixed date string, so a procedure without a
        // performed time is still built.
        var date = procedureDate?:"1930-01-01"

        // Every other field, including notPerformed, must be present; a single missing key
        // discards the whole record.
        if (id==null||status==null||resourceType==null||coding==null||type==null||text==null||shortText==null||deduplicationKey==null||notPerformed==null) {
            if(api.isVerbose()) {
                Log.d("verbose","$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
            }
            return null
        } else {
            var obj = Procedure(
                id = id,
                sourceId = sourceId,
                resourceType = resourceType,
                text = text,
                shortText = shortText,
                date = date,
                status = status,
                coding = coding,
                type = type,
                deduplicationKey = deduplicationKey,
                provider = null,
                organization = null
            )
            if(api.isVerbose()) {
                Log.d("verbose","$TAG create() created procedure from $resourceJson")
                Log.d(TAG, " create() created procedure from $resourceJson")
            }

            return obj
        }
    }
}
