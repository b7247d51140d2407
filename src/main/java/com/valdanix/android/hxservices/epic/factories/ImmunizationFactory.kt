/*
 * Turns one immunization resource (`obj`) and its server-side companion (`serverObject`) into an
 * `Immunization`, or returns null. Identity, status, resource type and date come from `obj`.
 * Display text, the deduplication key and the Medline lookup come from the companion's nested
 * "decodedObject", and type and coding come from the companion itself. The care service id and the
 * provider are fetched from `api.epicApi`. Once everything is read, the required fields are
 * checked in a fixed order and the first missing one ends the build with null.
 */
package com.valdanix.android.hxservices.epic.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONObject

/**
 * `api` supplies the verbose flag that gates every diagnostic log, plus the `epicApi` that
 * resolves the care service and provider.
 */
class ImmunizationFactory(var api: Api) {
    private val TAG = "ImmunizationFactory"

    /**
     * Missing required fields produce null, not an exception. A wrongly typed value, or a missing
     * nested key that is read with `get*`, makes org.json throw `JSONException` instead.
     */
    fun create(obj: JSONObject, serverObject: JSONObject): HealthObject? {
        var id: String? = null
        var text: String? = null
        var shortText: String? = null
        var resourceType: String? = null
        var emrProvider: Provider?
        var coding: Coding? = null
        var status: String? = null
        var period: DatePeriod? = null
        var careServiceId: String? = null
        var deduplicationKey: String? = null
        var type: String? = null
        var medlineLookup: MedlineLookup? = null

        if (api.isVerbose()) {
            Log.d("verbose", "building immunization")
            Log.d(TAG, "building immunization")
        }

        if ( obj.has("id") ) {
            id = obj.getString("id")
        }

        // This read has no presence check, so a companion without "decodedObject" throws here
        // rather than returning null.
        var decodedObject = serverObject.getJSONObject("decodedObject")

        if ( obj.has("status") ) {
            status = obj.getString("status")
        }

        if ( obj.has("resourceType") ) {
            resourceType = obj.getString("resourceType")
        }

        // A single "date" fills both ends of the period, so the immunization is a zero-length span
        // with start equal to end. Without "date" the period stays null and the build is rejected
        // later.
        if ( obj.has("date") ) {
            var dateStr = obj.getString("date")
            dateStr = dateStr.trimDateStr()
            if (api.isVerbose()) {
                Log.d("verbose", "found date")
                Log.d(TAG, "found date")
            }
            period = DatePeriod()
            period.start = dateStr
            period.end = dateStr
        }

        // The lookup itself is optional, but once it is present both "type" and "url" must exist,
        // or `getString` throws.
        if ( decodedObject.has("medlineLookup") ) {
            var medlineLookupObj = decodedObject.getJSONObject("medlineLookup")
            var medlineLookupType = medlineLookupObj.getString("type")
            var medlineLookupUrl = medlineLookupObj.getString("url")
            medlineLookup = MedlineLookup(medlineLookupType, medlineLookupUrl)
        }

        if ( serverObject.has("type") ) {
            type = serverObject.getString("type")
        }

        var wasNotGiven = false
        if ( obj.has("wasNotGiven") ) {
            wasNotGiven = obj.getBoolean("wasNotGiven")
        }

        var reported = false
        if ( obj.has("reported") ) {
            reported = obj.getBoolean("reported")
        }

        // With no care service set, the id falls back to "Unknown". The value is therefore never
        // null, which is what the `!!` uses below depend on.
        careServiceId = api.epicApi.careService?.let {
            it.id
        } ?: run {
            "Unknown"
        }

        if ( decodedObject.has("text") ) {
            text = decodedObject.getString("text")
        }

        if ( decodedObject.has("shortText") ) {
            shortText = decodedObject.getString("shortText")
        }

        deduplicationKey = null
        if ( decodedObject.has("deduplicationKey") ) {
            deduplicationKey = decodedObject.getString("deduplicationKey")
        }

        // Only the presence of "coding" matters for the later null check. Its code, system and
        // display may each be absent and stay null inside the `Coding`.
        if ( serverObject.has("coding") ) {
            var codingObj = serverObject.getJSONObject("coding")
            var codingCode: String? = null
            var codingSystem: String? = null
            var codingDisplay: String? = null
            if (codingObj.has("code")) {
                codingCode = codingObj.getString("code")
            }
            if (codingObj.has("system")) {
                codingSystem = codingObj.getString("system")
            }
            if (codingObj.has("display")) {
                codingDisplay = codingObj.getString("display")
            }
            coding = Coding(codingSystem, codingCode, codingDisplay)!!
        }
        // The provider lookup runs before validation, so it also runs for resources that are
        // rejected below. A null provider is accepted.
        emrProvider = api.epicApi.getEmrProvider(obj, careServiceId!!)

        if (api.isVerbose()) {
            Log.d("verbose", "creating immunization from" + obj)
            Log.d(TAG, "creating immunization from" + obj)
        }
        // The checks run in this order: id, text, shortText, coding, type, period, status,
        // deduplicationKey, resourceType. Only the first missing field is logged. `emrProvider`
        // and `medlineLookup` are the only inputs that may be null.
        if (id == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " id is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }
        if (id == "TKtDqnk2OKv1DYiUX4RaVrCUpqarNbPni9OUTQLtglxgB") {
            Log.d("test", "art")
        }
        if (text == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " text is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }
        if (shortText == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " shortText is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }
        Log.d("verbose", "checking coding")
        if (coding == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " the coding is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }
        if (type == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " type is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }
        if (period == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " period is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }
        if (status == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " status is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }
        if (deduplicationKey == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " deduplicationKey is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }
        if (resourceType == null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + " resourceType is null")
                Log.d(TAG, "creating immunization from" + obj)
            }
            return null
        }

        // The arguments are positional, with `type` second and a literal null in the tenth slot.
        // Reordering them would silently misassign the strings.
        var immunization =
            Immunization(
                id!!, type, status!!,
                careServiceId!!, text!!, period!!,
                shortText!!, resourceType!!, emrProvider, null,
                coding!!, deduplicationKey!!, medlineLookup
            )

        if (api.isVerbose()) {
            Log.d("verbose", "created immunization")
            Log.d(TAG, "created immunization")
        }
        return immunization
    }
}
