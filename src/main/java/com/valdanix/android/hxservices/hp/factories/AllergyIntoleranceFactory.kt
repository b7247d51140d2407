/*
 * Turns one server-decoded allergy record into an AllergyIntolerance health object, or gives null
 * when required data is absent. The create method reads the id, type and coding from
 * serverCodeObject, and the display texts and deduplication key from its decodedObject. It reads
 * status, resource type and dates from resourceJson, and asks the Medicare API for the current
 * care service and for a provider resolved against the npis object. A missing required field is
 * logged and leads to a null return. A present value of the wrong JSON kind still throws
 * JSONException.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.AllergyIntolerance
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONException
import org.json.JSONObject

/**
 * Constructs an [[AllergyIntolerance]] from the server JSON
 */

class AllergyIntoleranceFactory(var api: Api) {

    /**
     * Returns null for a missing decodedObject or any absent required field. JSONException escapes
     * when a present key holds the wrong JSON type, or when a medlineLookup object lacks type or
     * url. npis and resourceJson go unchanged to the care-team lookups.
     */
    @Throws(JSONException::class)
    fun create(npis: JSONObject, resourceJson: JSONObject, serverCodeObject: JSONObject): HealthObject? {
        if (api.isVerbose()) {
            Log.d("verbose", TAG + "building allergy")
            Log.d(TAG, "building allergy")
        }
        // The id comes from the server code object, not from resourceJson. It stays nullable here
        // so the later check can log and reject it.
        val id: String? = if (serverCodeObject.has(OutputModelConstants.id)) serverCodeObject.getString(OutputModelConstants.id) else null
        if (api.isVerbose()) {
            Log.d(TAG, "--------------START------------------------------------")
            Log.d("verbose", TAG + "id=$id")
            Log.d(TAG, "id=$id")
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose", TAG + "resourceJson=$resourceJson")
            Log.d(TAG, "resourceJson=$resourceJson")
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose", TAG + "serverCodeObject=$serverCodeObject")
            Log.d(TAG, "serverCodeObject=$serverCodeObject")
            Log.d(TAG, "--------------------------------------------------")
        }

        // Without decodedObject there are no texts or deduplication key, so the record is dropped
        // before any care-service or provider lookups run.
        if (!serverCodeObject.has("decodedObject")) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + ", decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }

        val decodedObject = serverCodeObject.getJSONObject("decodedObject")
        var status: String? = if (resourceJson.has("status"))resourceJson.getString("status") else null
        var resourceType: String? = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        var period:DatePeriod? = null
        // billablePeriod fills the date range, and a one-sided range is mirrored so both ends are
        // set. For example, a period with only end E gives start = end = E.
        if (resourceJson.has("billablePeriod")) {
            val servicePeriodJson = resourceJson.getJSONObject("billablePeriod")
            period = DatePeriod()
            var hadStart = false
            var hadEnd = false
            if (servicePeriodJson.has("start")) {
                period.start = servicePeriodJson.getString("start")
                hadStart = true
            }
            if (servicePeriodJson.has("end")) {
                period.end = servicePeriodJson.getString("end")
                hadEnd = true

            }
            if (!hadStart && hadEnd) {
                period.start = period.end
            }
            if (!hadEnd && hadStart) {
                period.end = period.start
            }

        }

        // A present servicedPeriod replaces the billablePeriod result entirely and is not
        // mirrored. A servicedPeriod carrying only end leaves start null, and the record is then
        // rejected by the required-field check below.
        if (resourceJson.has("servicedPeriod")) {
            val servicePeriodJson = resourceJson.getJSONObject("servicedPeriod")
            period = DatePeriod()
            if (servicePeriodJson.has("start")) {
                period.start = servicePeriodJson.getString("start")
            }
            if (servicePeriodJson.has("end")) {
                period.end = servicePeriodJson.getString("end")
            }
            if (api.isVerbose()) {
                Log.d("verbose", "using servicedPeriod for period")
                Log.d(TAG, "servicePeriod for period")
            }
        }

        var type = if (serverCodeObject.has("type")) serverCodeObject.getString("type") else null
        // The care service id tags the object with its source and is handed to the provider and
        // organization lookups. "Unknown" is used when no care service is set, so careServiceId is
        // non-null from here on.
        var careService = api.getMedicareApi().getCareService()
        var careServiceId:String? = null
        if (careService != null) {
            careServiceId = careService.id
        }
        else {
            careServiceId = "Unknown"
        }

        var text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        var shortText = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        var deduplicationKey = if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null


        // A Coding is built even when code, system and display are all absent, so only a missing
        // coding key leaves coding null.
        var coding:Coding? = null
        if (serverCodeObject.has("coding")) {
            var codingJson = serverCodeObject.getJSONObject("coding")
            var code:String? = if (codingJson.has("code")) codingJson.getString("code") else null
            var system:String? = if (codingJson.has("system")) codingJson.getString("system") else null
            var display:String? = if (codingJson.has("display")) codingJson.getString("display") else null
            coding = Coding(system, code, display)
        }

        var practitioner = api.getMedicareApi().getCareTeamUtils().getProvider(npis, resourceJson, careServiceId)
        var organization = api.getMedicareApi().getCareTeamUtils().getOrganization(npis, resourceJson, careServiceId)

        var medlineLookup: MedlineLookup? = null
        // medlineLookup is optional, but once it is present both type and url must exist or
        // getString throws.
        if (decodedObject.has("medlineLookup")) {
            val medlineLookupJson  = decodedObject.getJSONObject("medlineLookup")
            val lookupType = medlineLookupJson.getString("type")
            val lookupUrl = medlineLookupJson.getString("url")
            medlineLookup = MedlineLookup(lookupType, lookupUrl)
        }

        // Each missing field is logged on its own before the combined check, so the log shows
        // which one caused a rejection. These logs are written whether or not verbose mode is on.
        if (id == null) {
            Log.d("verbose", TAG + " error creating Condition instance id is null")
            Log.d(TAG, " error creating Condition instance id is null")
        }
        if (resourceType == null) {
            Log.d("verbose", TAG + " error creating Condition instance resourceType is null")
            Log.d(TAG, " error creating Condition instance resourceType is null")
        }
        if (coding == null) {
            Log.d("verbose", TAG + " error creating Condition instance coding is null")
            Log.d(TAG, " error creating Condition instance coding is null")
        }
        if (type == null) {
            Log.d("verbose", TAG + " error creating Condition instance type is null")
            Log.d(TAG, " error creating Condition instance type is null")
        }
        if (text == null) {
            Log.d("verbose", TAG + " error creating Condition instance text is null")
            Log.d(TAG, " error creating Condition instance text is null")
        }
        if (shortText == null) {
            Log.d("verbose", TAG + " error creating Condition instance shortText is null")
            Log.d(TAG, " error creating Condition instance shortText is null")
        }
        if (deduplicationKey == null) {
            Log.d("verbose", TAG + " error creating Condition instance deduplicationKey is null")
            Log.d(TAG, " error creating Condition instance deduplicationKey is null")
        }


        // Here a period with a non-null start and a status are required as well, unlike for
        // conditions. careServiceId was already defaulted, so that part of the test cannot fail.
        if (id == null || resourceType == null || coding == null
                || period == null || period.start == null || status == null || type == null || careServiceId == null || text == null || shortText == null || deduplicationKey == null) {

            val message = " error creating AllergyIntolerance instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,period,status,deduplicationKey was null "
            Log.d("verbose", TAG + message)
            Log.d(TAG, "error creating AllergyIntolerance instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,period,status,deduplicationKey was null")
            return null
        }
        // period.start was checked for null above, so the non-null assertion holds. Only the
        // start date is passed on; end is dropped.
        val allergy = AllergyIntolerance(id, careServiceId, resourceType, period.start!!, status,
                practitioner, null, coding, deduplicationKey, type, text,
                shortText, null, null, medlineLookup)
        if (api.isVerbose()) {
            Log.d("verbose", "created allergy")
            Log.d(TAG, "created allergy")
        }

        if (api.isVerbose()) {
            Log.d("verbose", "created allergy!")
            Log.d(TAG, "created allergy!")
        }
        return allergy


    }


    companion object {
        /**
         * The simple class name serves as the log tag and as the prefix on messages sent under the
         * shared "verbose" tag.
         */
        val TAG:String = AllergyIntoleranceFactory::class.java.simpleName
    }

}
