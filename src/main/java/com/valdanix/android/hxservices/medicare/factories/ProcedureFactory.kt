/*
 * Builds a Procedure health object from JSON. In create(), resourceJson supplies the status,
 * resourceType, billable period and source id. serverObject supplies the id, sequence, type,
 * coding and decoded texts, and it is passed with npis to FhirR2Utils to resolve provider and
 * organization. create() checks its requirements in order and returns null at the first one that
 * fails. The deprecated createOld() reads every field from one resource object and leaves provider
 * and organization null.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class ProcedureFactory(api:Api) {
    /**
     * Shared by both create paths: isVerbose gates the debug logging, medicareApi and epicApi
     * supply source ids, and it is handed to each new FhirR2Utils.
     */
    var api:Api
    private var TAG:String
    init {
        this.api = api
        this.TAG = "ProcedureFactory"
    }

    fun create(npis:JSONObject,resourceJson:JSONObject, serverObject:JSONObject): HealthObject? {
        val utils = FhirR2Utils(api)
        Log.d("output", "building procedure")
        val id: String? =
            if (serverObject.has(OutputModelConstants.id)) serverObject.getString(
                OutputModelConstants.id
            ) else null

        // A missing sequence is the first rejection; id is read beforehand so the log can name the
        // record.
        if(!serverObject.has("sequence")) {
            if(api.isVerbose) {
                Log.d("verbose",TAG+" no sequence number create() for id=$id")
                Log.d(TAG,"no sequence number aborting create() for id=$id")
            }
            return null
        }
        // the sequence must be present and numeric, its value is not used
        serverObject.getInt("sequence")
        val status: String? =
            if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType: String? =
            if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        // Both ends start at CommonConstants.beginningOfTime, so a billable period lacking start
        // or end keeps that value instead of null.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime

        // Without a billable period from the utils there is no date, so the procedure is dropped
        // before type or coding are read.
        val billablePeriod:JSONObject = utils.getBillablePeriod(resourceJson)?:return null
        if (billablePeriod.has("start")) {
            val datestamp = billablePeriod.getString("start")
            period.start = datestamp.trimDateStr()
        }
        period.end = CommonConstants.beginningOfTime
        if (billablePeriod.has("end")) {
            val datestamp = billablePeriod.getString("end")
            period.end = datestamp.trimDateStr()
        }

        val type: String? =
            if (serverObject.has("type")) serverObject.getString(
                "type"
            ) else null
        // A null type also fails this comparison, so a serverObject without a type key is rejected
        // the same way as a non-procedure type.
        if (type != OutputModelConstants.procedure) {
            if (api.isVerbose) {
                Log.d("verbose", this.TAG + " type was not a procedure ")
                Log.d(this.TAG, " type was not a procedure")
            }
            return null
        }
        // The source id comes from the Medicare api here, whereas createOld asks the Epic api.
        val sourceId = api.medicareApi.getSourceId(resourceJson)

        // decodedObject is read without a has() check, so a serverObject lacking it makes
        // getJSONObject throw JSONException instead of returning null.
        val decodedObject = serverObject.getJSONObject("decodedObject")
        val text: String? = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText: String? = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val deduplicationKey: String? =
            if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null

        var code: String? = null
        var system: String? = null
        var coding:Coding? = null
        // An absent coding key leaves coding null and fails the check below; when coding is
        // present, code and system are read with getString, which throws if either is missing.
        if (serverObject.has("coding")) {
            val inObj = serverObject.getJSONObject("coding")
            code = inObj.getString("code")
            system = inObj.getString("system")
            coding = Coding(system, code)
        }

        // Every field listed must be non-null for a Procedure to be built; e.g. a decodedObject
        // with text but no deduplicationKey returns null.
        if (id != null && status != null && resourceType != null
            && coding != null
            && type != null && text != null && shortText != null && deduplicationKey != null
        ) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
                Log.d(
                    this.TAG,
                    " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
            }
            if (id == "carrier--23756753417_loc_codeable_seq_1")
                Log.d(TAG, "stop")

            // Provider and organization are looked up only after all required fields pass, and
            // either may come back null and is passed on as such.
            val provider: Provider? = utils.buildProviderFrom(npis, serverObject, sourceId)
            val organization: Organization? = utils.createOrganizationFrom(npis, serverObject, sourceId)


            // The !! relies on period.start having been set to beginningOfTime or to the trimmed
            // billable start above.
            val procedure = Procedure(
                id, sourceId, resourceType, text,  shortText, period.start!!,
                 status, coding, type, deduplicationKey,  provider,
                organization
            )

                    if(api.isVerbose) {
                        Log.d("verbose",this.TAG+" create() created procedure from "+resourceJson)
                        Log.d(this.TAG," create() created procedure from "+resourceJson)
                    }
            return procedure
        } else
            return null
    }
    /**
     * Reads every field, including the coding object and notPerformed, from the single
     * resourceJson; a missing performedDateTime falls back to the fixed date 1930-01-01.
     */
    @Deprecated("old")
    fun createOld(resourceJson: JSONObject): HealthObject? {
        Log.d("output", "building procedure")
        val id: String? = if (resourceJson.has("id")) resourceJson.getString("id") else null
        val status: String? =
            if (resourceJson.has("status")) resourceJson.getString("status") else null
        val resourceType: String? =
            if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        var performedDateTime: String? = null
        if (resourceJson.has("performedDateTime")) {
            val datestamp = resourceJson.getString("performedDateTime")
            performedDateTime = datestamp.trimDateStr()
        }

        val type: String? = if (resourceJson.has("type")) resourceJson.getString("type") else null
        val sourceId = api.epicApi.getSourceId(resourceJson)


        val text: String? = if (resourceJson.has("text")) resourceJson.getString("text") else null
        val shortText: String? = if (resourceJson.has("shortText")) resourceJson.getString("shortText") else null
        val deduplicationKey: String? =
            if (resourceJson.has("deduplicationKey")) resourceJson.getString("deduplicationKey") else null

        var code: String? = null
        var system: String? = null
        var coding:Coding? = null
        if (resourceJson.has("coding")) {
            val inObj = resourceJson.getJSONObject("coding")
            code = inObj.getString("code")
            system = inObj.getString("system")
            coding = Coding(system, code)
        }

        // notPerformed only gates creation and is not passed to Procedure; getBoolean throws if
        // the value cannot be read as a boolean.
        val notPerformed: Boolean? =
            if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null

        val date = performedDateTime ?: "1930-01-01"

        if (id != null && status != null && resourceType != null
            && coding != null
            && type != null && text != null && shortText != null && deduplicationKey != null
            && notPerformed != null
        ) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
                Log.d(
                    this.TAG,
                    " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
            }
            // Provider and organization are passed as null because this path takes no npis object
            // to resolve them from.
            val procedure = Procedure(
                id, sourceId, resourceType, text,  shortText, date,  status,  coding, type,  deduplicationKey,
                null, null

            )
            if(api.isVerbose) {
                Log.d("verbose",this.TAG+" create() created procedure from "+resourceJson)
                Log.d(this.TAG," create() created procedure from "+resourceJson)
            }
            return procedure
        } else
            return null
    }
}
