/*
 * Reads FHIR claim and clinical resources held as org.json objects and pulls out periods,
 * statuses, care-team NPIs, diagnosis and procedure codings. It then turns NPI records and decoded
 * diagnoses into the public Provider, Organization and Diagnosis models. Most methods walk a
 * resource's careTeam, item or diagnosis array in order and stop at the first entry that matches a
 * code system, so the order of those arrays decides which value wins. Methods that take a
 * MutableList<String> of npis append each NPI they find only when it is not already listed, so one
 * list can gather NPIs across many resources. The build methods later read a JSONObject keyed by
 * NPI string whose entries carry enumerationType and the provider or organization fields. The only
 * state is the Api, checked for verbose logging, and one yyyy-MM-dd SimpleDateFormat shared by the
 * date comparisons.
 */
package com.valdanix.android.hxservices.fhirr2

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.private_models.HxCoding
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Role

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless helper apart from its constructor argument and date parser, so one instance can serve
 * many resources in turn; every method reads or mutates only the JSON and lists passed to it.
 */
class FhirR2Utils(api: Api) {
    /**
     * Consulted only through isVerbose to decide whether the extra debug lines are logged, and
     * handed on to the helper instance that buildOtherDiagnosis creates.
     */
    var api: Api
    /**
     * Log tag for the debug lines; the verbose-only blocks log each message twice, once under the
     * tag "verbose" and once under this tag.
     */
    var TAG: String? = "FhirR2Utils"
    /**
     * Shared by comparePeriods and compareSimpleDates, so every date comparison made through one
     * instance goes through this single parser object.
     */
    var format: SimpleDateFormat = SimpleDateFormat()

    init {
        this.api = api
        // The pattern covers exactly ten characters, which is why the comparison methods cut each
        // date string to its first ten characters before parsing; any time part after the day is
        // ignored.
        format = SimpleDateFormat("yyyy-MM-dd")
    }

    /**
     * Returns the billablePeriod object of the resource itself, not a copy, so a caller that edits
     * the result also edits the resource; returns null when the key is absent.
     */
    fun getBillablePeriod(resource: JSONObject): JSONObject? {
        if (!resource.has("billablePeriod")) {
            return null
        }
        // getJSONObject throws JSONException when billablePeriod holds something other than an
        // object, so a string or array value there does not produce null.
        val  billablePeriod = resource.getJSONObject("billablePeriod")
        if (billablePeriod != null) {
            // Each bound is read and written back under the same key, leaving the object's
            // contents as they were; start and end stay optional and are only touched when
            // present.
            if (billablePeriod.has("start")) {
                var start = billablePeriod.getString("start")
                billablePeriod.put("start",start)
            }
            if ( billablePeriod.has("end") ) {
                var end = billablePeriod.getString("end")
                billablePeriod.put("end",end)
            }
            return billablePeriod
        }
        return null

    }

    /**
     * Builds a DatePeriod from the servicedPeriod of the first claim item that has one, passing
     * each present bound through trimDateStr; later items are never examined once a match is
     * found.
     */
    fun getServicedPeriod(resource: JSONObject): DatePeriod? {
        if (!resource.has("item")) {
            return null
        }
        val  jsonArrayItem = resource.getJSONArray("item")
        val length = jsonArrayItem.length()

        // Items without servicedPeriod are skipped, so a claim whose items all lack it, or whose
        // item array is empty, falls through to the null at the end.
        for (index in 0..length-1) {
            val item = jsonArrayItem.getJSONObject(index)
            if (item.has("servicedPeriod")) {
                val servicedPeriod = item.getJSONObject("servicedPeriod")
                val period =  DatePeriod()
                // A servicedPeriod with neither start nor end still returns a DatePeriod whose
                // bounds are left at their defaults, rather than moving on to the next item.
                if ( servicedPeriod != null) {
                    if (servicedPeriod.has("start")) {
                        var start = servicedPeriod.getString("start".toString())
                        period.start = start.trimDateStr()
                    }
                    if (servicedPeriod.has("end")) {
                        var end = servicedPeriod.getString("end".toString())
                        period.end = end.trimDateStr()
                    }
                    return period
                }

            }
        }
        return null
    }


    /**
     * Status is preferred: when a resource carries both keys, clinicalStatus is never read, and a
     * resource with neither gives null.
     */
    fun getClinicalStatus(resource: JSONObject): String? {
        if (resource.has("status")) {
            return resource.getString("status")
        }
        else if (resource.has("clinicalStatus")) {
            return resource.getString("clinicalStatus")
        }
        return null
    }

    /**
     * Returns the raw verificationStatus string, or null when the key is absent.
     */
    fun getVerificationStatus(resource: JSONObject): String? {
        if (resource.has("verificationStatus")) {
            return resource.getString("verificationStatus")
        }
         return null
    }

    /**
     * Adds the NPI of the resource's facility, or of its organization when it has no facility, to
     * npis unless it is already listed; the identifier must carry both system and value for
     * anything to be added.
     */
    fun addFacility(resource: JSONObject, npis: MutableList<String>): Unit {
        val has_facility = resource.has("facility")
        if (has_facility || resource.has("organization") ) {
            if (api.isVerbose()) {
                Log.d("verbose", "has facility/organization object")
                Log.d(TAG, "has facility object")
            }
            // Runs for every resource that has a facility or organization, so such a resource must
            // also carry an id, since getString throws JSONException when id is missing.
            Log.d("verbose","id="+resource.getString("id"))
            // Facility wins over organization when both are present; the organization is only read
            // when facility is absent.
            var obj = if (has_facility) resource.getJSONObject("facility") else resource.getJSONObject("organization")
            Log.d("verbose", "obj=" + obj)
            if (obj != null && obj.has("identifier")) {
                val identifier = obj.getJSONObject("identifier")
                if (identifier != null) {
                    // Unlike addProviders, the system string is not compared with the NPI system
                    // here, so an identifier under any system contributes its value.
                    if (identifier.has("system")) {
                        var system = identifier.getString("system")
                        var system_value = JSONObject()
                        system_value.put("system", system)
                        if (identifier.has("value")) {
                            Log.d("verbose", "facility npi trying to find value")
                            var npi = identifier.getString("value")
                            Log.d("verbose", "facility npi trying to find value")
                            // The contains check keeps npis free of duplicates, which is what lets
                            // the same list be passed through many resources in turn.
                            if (!npis.contains(npi)) {
                                npis.add(npi)
                            }
                        }
                    }
                }
            }
        }
        Log.d("verbose","returning")

    }

    /**
     * Scans careTeam in order and adds the NPI of the first member whose provider identifier uses
     * the NPI system and has a value, then stops; at most one NPI is added per call.
     */
    fun addProviders(resource: JSONObject, npis: MutableList<String>):Unit {
        if (api.isVerbose()) {
            Log.d("verbose", "getProvider()")
            Log.d(TAG, "getProvider()")
        }
        if (resource.has("careTeam")) {
            if (api.isVerbose()) {
                Log.d("verbose", "has careTeam object")
                Log.d(TAG, "has careTeam object")
            }

        } else {
            return
        }


        var careTeam = resource.getJSONArray("careTeam")
        if (careTeam != null) {
            // The upper bound is length minus one with an inclusive range, so an empty careTeam
            // gives the range 0..-1 and the loop body never runs.
            var careTeamLen = careTeam.length() - 1
            for (i in 0..careTeamLen) {
                var c = careTeam.getJSONObject(i)
                if (c.has("provider") ) {
                    var provider = c.getJSONObject("provider")
                    if (provider.has("identifier")) {
                        var identifier = provider.getJSONObject("identifier")
                        if (identifier != null) {
                            if (identifier.has("system")) {
                                var system = identifier.getString("system")
                                var npi:String? = null
                                // Only identifiers under the NPI system URI count; a member whose
                                // identifier uses another system leaves npi null and the scan
                                // moves to the next member.
                                if (identifier.has("value")  && system == "http://hl7.org/fhir/sid/us-npi") {
                                    Log.d("verbose", "careTeam npi trying to find value")
                                    npi = identifier.getString("value")
                                    Log.d("verbose", "careTeam npi after trying to find value" + npi)
                                }

                                if ( npi != null) {
                                    if (!npis.contains(npi)) {
                                        npis.add(npi)
                                    }

                                    // Returning here means later care-team members are never
                                    // examined, even when the NPI was already in the list and
                                    // nothing was added.
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
        return
    }

    /**
     * Describes the resource's provider as a one-element JSONArray, taken from the first careTeam
     * member whose provider identifier has a system, or else from the asserter reference; returns
     * null when neither is found.
     */
    fun getProviderJson(resource: JSONObject): JSONArray? {
        if (api.isVerbose()) {
            Log.d("verbose", "getProvider()")
            Log.d(TAG, "getProvider()")
        }
        var provider_npi:String? = null
        if (resource.has("careTeam")) {
            if (api.isVerbose()) {
                Log.d("verbose", "has careTeam object")
                Log.d(TAG, "has careTeam object")
            }

            var careTeam = resource.getJSONArray("careTeam")
            if (careTeam != null) {
                var careTeamLen = careTeam.length() - 1
                for (i in 0..careTeamLen) {
                    var c = careTeam.getJSONObject(i)
                    if (c.has("provider") ) {
                        var provider = c.getJSONObject("provider")
                        if (provider.has("identifier")) {
                            var identfier = provider.getJSONObject("identifier")
                            if (identfier != null) {
                                if (identfier.has("system")) {
                                    var system = identfier.getString("system")
                                    if (identfier.has("value")) {
                                         // provider_npi is declared outside the loop, but the
                                         // method returns as soon as an identifier with a system
                                         // is seen, so it only ever holds the value of that same
                                         // identifier.
                                         provider_npi = identfier.getString("value")
                                    }
                                    // For an identifier with value "123" the result is
                                    // [{"type":"code","value":"123","code":"123","coding":{"system":<the
                                    // identifier's system>}}]; without a value, the value and code
                                    // keys are left out and only type and coding remain.
                                    var system_value:JSONObject = JSONObject()
                                    system_value.put("type","code")
                                    var coding_value:JSONObject = JSONObject()
                                    coding_value.put("system",system)
                                    if ( provider_npi != null) {
                                        system_value.put("value",provider_npi)
                                        system_value.put("code",provider_npi)
                                    }
                                    system_value.put("coding",coding_value)
                                    var system_value_array = JSONArray()
                                    system_value_array.put(system_value)
                                    if (api.isVerbose()) {
                                        Log.d("verbose", "providersJsonList=" + system_value_array)
                                        Log.d(TAG, "providersJsonList=" + system_value_array)
                                    }
                                    return system_value_array
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no care-team member supplied an identifier with a system; the asserter
        // form yields [{"type":"reference","reference":<the reference>}], and type alone when the
        // asserter has no reference.
        if (resource.has("asserter"))  {
            var asserter = resource.getJSONObject("asserter")
            var system_value:JSONObject = JSONObject()
            system_value.put("type","reference")
            if (asserter.has("reference")) {
                var reference= asserter.getString("reference")
                system_value.put("reference",reference)
            }

            var system_value_array = JSONArray()
            system_value_array.put(system_value)
            if (api.isVerbose()) {
                Log.d("verbose", "adding provider "+system_value_array)
                Log.d(TAG, "adding provider "+system_value_array)
            }

            return system_value_array
        }
        return null
    }

    /**
     * Compares two period objects by the day of their start and end, choosing which bounds to
     * compare from which of the four values are present; any pattern of missing bounds not handled
     * below gives false.
     */
    fun comparePeriods(period1: JSONObject, period2: JSONObject): Boolean {
        var start_date1:String? = null
        var end_date1:String? = null
        var start_date2:String? = null
        var end_date2:String? = null

        if (period1.has("start") ) {
            start_date1= period1.getValue("start")
        }
        if (period1.has("end") ) {
            end_date1= period1.getValue("end")
        }
        if (period2.has("start") ) {
            start_date2= period2.getValue("start")
        }
        if (period2.has("end") ) {
            end_date2= period2.getValue("end")
        }

        // With all four bounds present both starts and both ends must fall on the same day. With
        // ends on both sides and a start missing on one or both, only the ends are compared. With
        // starts on both sides and an end missing on one or both, only the starts are compared.
        // Each string must have at least ten characters and a parseable yyyy-MM-dd prefix,
        // otherwise substring or parse throws.
        if ( start_date1 != null && start_date2 != null && end_date1 != null && end_date2 != null) {
            if ( format.parse(start_date1.substring(0, 10)).time == format.parse(start_date2.substring(0, 10)).time  &&  format.parse(end_date1.substring(0, 10)).time == format.parse(end_date2.substring(0, 10)).time ) {
                return true
            }
            return false
        } else if (start_date1 == null && start_date2 != null && end_date1 != null && end_date2 != null) {
            return if (format.parse(end_date1.substring(0, 10)).time == format.parse(end_date2.substring(0, 10)).time) true else false
        } else   if ( start_date1 != null && start_date2 == null && end_date1 != null && end_date2 != null) {
            return if ( format.parse(end_date1.substring(0, 10)).time == format.parse(end_date2.substring(0, 10)).time) true else false
        }
         else   if ( start_date1 != null && start_date2 != null && end_date1 != null && end_date2 == null) {
            return if ( format.parse(start_date1.substring(0, 10)).time == format.parse(start_date2.substring(0, 10)).time) true else false
        }
        else  if (start_date1 == null && start_date2 == null && end_date1 != null && end_date2 != null) {
            return if ( format.parse(end_date1.substring(0, 10)).time == format.parse(end_date2.substring(0, 10)).time) true else false
        } else  if ( start_date1 != null && start_date2 != null && end_date1 == null && end_date2 == null) {
            return if ( format.parse(start_date1.substring(0, 10)).time == format.parse(start_date2.substring(0, 10)).time) true else false
        }
        // Covers the remaining shapes, for example one period with only an end and the other with
        // only a start, or both periods empty, which therefore never count as equal.
        return false
    }

    /**
     * Compares two date strings by their first ten characters only, so a value with a time part
     * and the same value without one compare equal; strings shorter than ten characters throw
     * StringIndexOutOfBoundsException.
     */
    fun compareSimpleDates(date1: String, date2: String): Boolean {
            return if ( format.parse(date1.substring(0, 10)).time == format.parse(date2.substring(0, 10)).time) true else false
    }

        /**
         * Finds the first dosage instruction with timing and returns its index together with a new
         * period object holding the trimmed start and end of timing.repeat.boundsPeriod; returns
         * null when no instruction has timing.
         */
        fun getDosageIntructions(list:JSONArray): Pair<Int, JSONObject>? {

            val len = list.length()
            for (i in 0..len-1) {
                val di = list.getJSONObject(i)
                if (di.has("timing")) {
                    val timing = di.getJSONObject("timing")
                    if ( timing != null ) {
                        // repeat and boundsPeriod are read with getJSONObject without a has check,
                        // so an instruction whose timing lacks either key throws JSONException
                        // instead of being skipped.
                        val repeat  = timing.getJSONObject("repeat")
                        if ( repeat != null) {
                            val boundsPeriod  = repeat.getJSONObject("boundsPeriod")
                            if (boundsPeriod != null) {
                                val period = JSONObject()
                                if (boundsPeriod.has("start")) {
                                    var start_str = boundsPeriod.getString("start")
                                    period.put("start",start_str.trimDateStr())
                                }
                                if (boundsPeriod.has("end")) {
                                    var end_str = boundsPeriod.getString("end")
                                    period.put("end",end_str.trimDateStr())
                                }
                                // The index lets a caller return to the same element of list; the
                                // period is a fresh object, so editing it does not change the
                                // instruction.
                                return Pair(i,period)
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Writes a type key onto the resource itself, derived from resourceType, so later code can
         * branch on one field; any existing type value is overwritten.
         */
        fun applyType(originalObject: JSONObject): Unit {
            if (!originalObject.has("resourceType")) {
                if (api.isVerbose()) {
                    Log.d("verbose", TAG+" resourceType was not found in this originalObject=" + originalObject)
                    Log.d(TAG, "resourceType was not found in this originalObject=" + originalObject)
                }
                // Resources without resourceType are still marked, with this fixed string, so
                // every object passed in leaves with some type key.
                originalObject.put("type", "noresourcetypedefined")
                return
            }

            val resourceType = originalObject.getString("resourceType")
            if (api.isVerbose()) {
                Log.d("verbose", TAG+" applyType=" + resourceType)
                Log.d(TAG, " applyType=" + resourceType)
            }
            // Lowercasing makes the match case-insensitive, for example "MedicationOrder" becomes
            // "medicationorder", independent of the device locale.
            var clean_type = resourceType.lowercase(Locale.ROOT)
            // Both medication resource kinds, statement and order, collapse into the same
            // medication type.
            when (clean_type) {
                "condition" -> originalObject.put("type", HxServices.HealthObjectTypes.condition)
                "allergyintolerance" -> originalObject.put("type", HxServices.HealthObjectTypes.allergy)
                "medicationstatement" -> originalObject.put("type", HxServices.HealthObjectTypes.medication)
                "medicationorder" -> originalObject.put("type", HxServices.HealthObjectTypes.medication)
                "observation" -> originalObject.put("type", HxServices.HealthObjectTypes.observation)
                "procedure" -> originalObject.put("type", HxServices.HealthObjectTypes.procedure)
                else -> {
                    // Any other resource type is marked "unknown" rather than left untyped, so
                    // readers of type need not handle a missing key.
                    originalObject.put("type", "unknown")
                }
            }

        }

        /**
         * Returns the code of the first type coding under the Blue Button eob-type system, or null
         * when there is no type, no coding, or no such entry; collectCarrierIds compares this
         * result with "CARRIER".
         */
        fun getEobType(resourceJson: JSONObject): String? {
            if (resourceJson.has("type"))  {
                // getJSONObject throws JSONException when type is present but is not an object, so
                // this method expects the claim form of type rather than a list.
                var typeObj = resourceJson.getJSONObject("type")
                if (typeObj.has(CommonConstants.coding)) {
                    var coding:JSONArray = typeObj.getJSONArray(CommonConstants.coding)
                    var codingLength = coding.length()
                    for (k in 0..codingLength-1) {
                        var r_obj = coding.getJSONObject(k)
                        if (r_obj.has(CommonConstants.system)) {
                            var system_str = r_obj.getString(CommonConstants.system)
                            // A coding under the eob-type system without a code does not end the
                            // search; the loop moves on to the next coding entry.
                            if (system_str == "https://bluebutton.cms.gov/resources/codesystem/eob-type") {
                                if (r_obj.has(CommonConstants.code)) {
                                    return r_obj.getString(CommonConstants.code)
                                }
                            }
                        }
                    }
                }

            }
            return null

        }

        /**
         * Returns true when any care-team member's qualification coding under the Blue Button
         * provider specialty system has a code equal to key; the claim must also have an eob type,
         * otherwise the answer is false.
         */
        fun hasProviderSpecialty(key:String, resourceJson:JSONObject):Boolean {
            var final_return:Boolean = false
            if (resourceJson.has("careTeam") ) {
                // A claim with a careTeam must carry an id, because getString throws JSONException
                // when it is missing.
                var entryID= resourceJson.getString("id")
                var eobType = getEobType(resourceJson)
                // The eob type is only used as a gate: a claim with a careTeam but no eob-type
                // coding returns false before any qualification is examined.
                if (eobType != null ) {
                    var resourceType:String? = null
                    if (resourceJson.has(CommonConstants.resourceType)) {
                        resourceType = resourceJson.getString(CommonConstants.resourceType)
                    }
                    var careTeamJsonArray = resourceJson.getJSONArray("careTeam")
                    val len = careTeamJsonArray.length()
                    for (j in 0..len-1) {
                        var sequence:String? = null
                        var careTeamItemJson = careTeamJsonArray.getJSONObject(j)
                        if (careTeamItemJson.has(CommonConstants.sequence)) {
                            sequence = careTeamItemJson.getString(CommonConstants.sequence)
                        }
                        if (careTeamItemJson.has("qualification")) {
                            var qualificationObject = careTeamItemJson.getJSONObject("qualification")
                            if (qualificationObject.has(CommonConstants.coding)) {
                                var qualificationJsonArray = qualificationObject.getJSONArray(CommonConstants.coding)
                                var length = qualificationJsonArray.length()
                                for (b in 0..length -1) {
                                    var qualificationJsonObject = qualificationJsonArray.getJSONObject(b)
                                    if (qualificationJsonObject.has("system")) {
                                        var system = qualificationJsonObject.getString("system")
                                        if (qualificationJsonObject.has("code")) {
                                            var code = qualificationJsonObject.getString("code")
                                            // Both system and code must match; a matching code
                                            // under another system is ignored, and the first match
                                            // ends the whole scan.
                                            if (system == "https://bluebutton.cms.gov/resources/variables/prvdr_spclty") {
                                                if (code == key) {
                                                    return true
                                                }

                                            }
                                        }

                                    }
                                }
                            }

                        }

                    }

                } else {
                    return false
                }
            }

            return final_return
        }

        /**
         * Asks whether any item has a category coding under the line type-of-service system,
         * whatever its code, by passing the sentinel key that the two-argument form treats as "any
         * code".
         */
        fun hasTypeOfService(resourceJson: JSONObject):Boolean {
            return hasTypeOfService("-999999999", resourceJson)
        }

        /**
         * Returns true when some claim item that has both a category coding and a sequence carries
         * a coding under the line type-of-service system whose code equals key, or any code when
         * key is the sentinel.
         */
        fun hasTypeOfService(key:String, resourceJson:JSONObject):Boolean {
            var final_return:Boolean = false
            if (resourceJson.has("item") ) {
                    var itemJsonArray = resourceJson.getJSONArray("item")
                    val len = itemJsonArray.length()
                    for (j in 0..len-1) {
                        var itemJsonObject_array = itemJsonArray.getJSONObject(j)
                        if (itemJsonObject_array.has("category")) {
                            var categoryObject = itemJsonObject_array.getJSONObject("category")
                            if (categoryObject.has(CommonConstants.coding)) {
                                if (itemJsonObject_array.has(CommonConstants.sequence)) {
                                    // getInt accepts a number or a numeric string and throws
                                    // JSONException otherwise, so an item with a non-numeric
                                    // sequence stops the scan with an exception.
                                    var sequenceNumber = itemJsonObject_array.getInt(CommonConstants.sequence)
                                    var codeJsonArray = categoryObject.getJSONArray(CommonConstants.coding)
                                    val len = codeJsonArray.length()
                                    for (i2 in 0..len - 1) {
                                        var codeJsonObject_array = codeJsonArray.getJSONObject(i2)
                                        if (codeJsonObject_array.has(CommonConstants.system) && codeJsonObject_array.has(CommonConstants.system)) {
                                            var system = codeJsonObject_array.getString(CommonConstants.system)
                                            if (codeJsonObject_array.has(CommonConstants.code)) {
                                                var code = codeJsonObject_array.getString(CommonConstants.code)
                                                // The sentinel branch ignores the code's value but
                                                // still needs a code key; the second branch needs an
                                                // exact string match, so "01" and "1" are different
                                                // codes.
                                                if (key == "-999999999" && system == "https://bluebutton.cms.gov/resources/variables/line_cms_type_srvc_cd") return true
                                                else if (system == "https://bluebutton.cms.gov/resources/variables/line_cms_type_srvc_cd" && code == key) return true
                                            }
                                        }
                                    }


                                }
                            }
                        }
                    }

            }

            return final_return
        }

        /**
         * Returns true when any entry of json's coding array has exactly the given system and
         * code; a json without coding, or with an empty array, gives false.
         */
        fun codingHas(json:JSONObject, key:String, system:String):Boolean {
            if (json.has(CommonConstants.coding)) {
                var coding: JSONArray = json.getJSONArray(CommonConstants.coding)
                var codingLength = coding.length()
                for (k in 0..codingLength - 1) {
                    var r_obj = coding.getJSONObject(k)
                    if (r_obj.has("system")) {
                        var system_str = r_obj.getString("system")
                        if (r_obj.has("code")) {
                            var code_str = r_obj.getString("code")
                            if (system_str == system && code_str == key) {
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }

         /**
          * Returns the whole coding array of json as soon as any entry uses the given system, not
          * only the matching entry, so callers receive sibling codings from other systems too;
          * returns null when no entry matches.
          */
         fun getCoding(json:JSONObject,system:String):JSONArray? {
            if (json.has(CommonConstants.coding)) {
                var coding: JSONArray = json.getJSONArray(CommonConstants.coding)
                var codingLength = coding.length()
                for (k in 0..codingLength - 1) {
                    var r_obj = coding.getJSONObject(k)
                    if (r_obj.has("system")) {
                        var system_str = r_obj.getString("system")
                        if (system_str == system) {
                            // The returned array is the one stored in json, so changes made by the
                            // caller show up in the resource.
                            return coding
                        }
                    }
                }
            }
            return null
        }

        /**
         * Looks at the first claim item with a locationCodeableConcept and then scans the care
         * team; returns true with that item's sequence as soon as a qualification under the
         * provider specialty system has code "69", and (false, null) otherwise.
         */
        fun hasPlaceOfService(key:String, resourceJson:JSONObject):Pair<Boolean,String?> {
            var final_return:Boolean = false
            if (resourceJson.has("item") ) {
                var itemJsonArray = resourceJson.getJSONArray("item")
                val len = itemJsonArray.length()
                for (j in 0..len-1) {
                    var itemJsonObject_array = itemJsonArray.getJSONObject(j)
                    var sequenceString:String? = null
                    if (itemJsonObject_array.has(CommonConstants.sequence)) {
                        sequenceString = itemJsonObject_array.getString(CommonConstants.sequence)
                    }
                    if (itemJsonObject_array.has("locationCodeableConcept")) {
                        var locationCodeableConceptObj = itemJsonObject_array.getJSONObject("locationCodeableConcept")
                        codingHas(locationCodeableConceptObj, key,"https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd")
                        // The id is read for every item with a location, so such a claim must
                        // carry an id or getString throws JSONException.
                        var entryID = resourceJson.getString("id")
                        var eobType = getEobType(resourceJson)
                        // A claim without an eob-type coding yields (false, null) at the first
                        // item with a location, before the care team is looked at.
                        if (eobType == null) return Pair(false,null)

                        var resourceType: String? = null
                        if (resourceJson.has(CommonConstants.resourceType)) {
                            resourceType = resourceJson.getString(CommonConstants.resourceType)
                        }
                        if (resourceJson.has("careTeam") ) {
                            var careTeamJsonArray = resourceJson.getJSONArray("careTeam")
                            val len = careTeamJsonArray.length()
                            for (j in 0..len - 1) {
                                var careTeamItemJson = careTeamJsonArray.getJSONObject(j)
                                if (careTeamItemJson.has("qualification")) {
                                    var qualificationObject = careTeamItemJson.getJSONObject("qualification")
                                    if (qualificationObject.has(CommonConstants.coding)) {
                                        var qualificationJsonArray = qualificationObject.getJSONArray(CommonConstants.coding)
                                        var length = qualificationJsonArray.length()
                                        for (b in 0..length - 1) {
                                            var qualificationJsonObject = qualificationJsonArray.getJSONObject(b)
                                            if (qualificationJsonObject.has("system")) {
                                                var system = qualificationJsonObject.getString("system")
                                                if (qualificationJsonObject.has("code")) {
                                                    var code = qualificationJsonObject.getString("code")
                                                    if (system == "https://bluebutton.cms.gov/resources/variables/prvdr_spclty") {
                                                        if (code == "69") {
                                                            final_return = true
                                                            // The item's sequence is asserted non-null here, so
                                                            // a match found while examining an item without a
                                                            // sequence throws NullPointerException.
                                                            return Pair(final_return,sequenceString!!)
                                                        }

                                                    }
                                                }

                                            }
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
            }
            return Pair(false,null)
        }

        /**
         * Returns getCoding for the service of the first item that has one, so the answer comes
         * from that item alone: if its service lacks the system, null is returned even when a
         * later item has it.
         */
        fun getHcpcs(resourceJson:JSONObject, system:String):JSONArray? {
            if (resourceJson.has("item") ) {
                var itemJsonArray = resourceJson.getJSONArray("item")
                val len = itemJsonArray.length()
                for (j in 0..len-1) {
                    var itemJsonObject_array = itemJsonArray.getJSONObject(j)
                    if (itemJsonObject_array.has("service")) {
                        var service: JSONObject = itemJsonObject_array.getJSONObject("service")
                        return getCoding(service,system)
                    }
                }
            }
            return null
        }

        /**
         * Pairs the sequence of the first item that has a service, a sequence and a service coding
         * with that coding array, or returns null when no item qualifies.
         */
        fun getSeqAndCodingFor(resourceJson:JSONObject, system:String):  Pair<Int,JSONArray>? {
            if (resourceJson.has("item") ) {
                var itemJsonArray = resourceJson.getJSONArray("item")
                val len = itemJsonArray.length()
                for (j in 0..len-1) {
                    var itemJsonObject_array = itemJsonArray.getJSONObject(j)
                    if (itemJsonObject_array.has("service")) {
                        var service_array: JSONObject = itemJsonObject_array.getJSONObject("service")
                        if (itemJsonObject_array.has(CommonConstants.sequence)) {
                            var sequenceNumber = itemJsonObject_array.getInt(CommonConstants.sequence)
                            if (service_array.has(CommonConstants.coding)) {
                                // The coding must contain the requested system, since getCoding's
                                // result is asserted non-null; otherwise this throws
                                // NullPointerException instead of trying later items.
                                return Pair(sequenceNumber, getCoding(service_array, system)!!)
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Returns one {sequence, coding} object per claim item whose service coding holds the Blue
         * Button HCPCS system, in item order, or null when the claim has no items. Callers key
         * their lookup entries by the returned sequence; codes is the lookup they add them to.
         */
        fun addPrecedures(resourceJson: JSONObject, codes: JSONObject): JSONArray? {
            if (!resourceJson.has("item")) return null
            // An empty array, not null, comes back when the claim has items but none qualify, so
            // null means only that the claim has no item key.
            val procedures = JSONArray()
            val items = resourceJson.getJSONArray("item")
            for (j in 0 until items.length()) {
                val item = items.getJSONObject(j)
                // Items lacking either key are skipped silently, which keeps every returned entry
                // usable as a key by sequence.
                if (!item.has("service") || !item.has(CommonConstants.sequence)) continue
                // getCoding returns the item's whole service coding array, so each entry holds
                // every coding of a matching service, not just the HCPCS one.
                val coding = getCoding(item.getJSONObject("service"), "https://bluebutton.cms.gov/resources/codesystem/hcpcs") ?: continue
                // put returns the same JSONObject, which lets the sequence and coding be set in
                // one expression; getInt throws when sequence is not numeric.
                procedures.put(JSONObject().put(CommonConstants.sequence, item.getInt(CommonConstants.sequence)).put(CommonConstants.coding, coding))
            }
            return procedures
        }


        /**
         * Delegates straight to addProvider, so both names add the same NPIs to the same list.
         */
        fun addNpis(resourceJson: JSONObject, npis: MutableList<String>): Unit {
            //get provider and add to npi list
            addProvider(resourceJson, npis)
        }

        /**
         * Adds the identifier of every care-team member whose provider identifier uses the NPI
         * system, skipping values already listed; unlike the other care-team methods, the
         * identifier's code key is read here.
         */
        fun addProvider(resourceJson: JSONObject, npis: MutableList<String>): Unit {
            // get provider and add to npilist
            if (resourceJson.has("careTeam") ) {
              var careTeam = resourceJson.getJSONArray("careTeam")
                var len = careTeam.length() - 1
                for (i in 0..len) {
                    var c = careTeam.getJSONObject(i)
                    if (c.has("provider")) {
                        var provider = c.getJSONObject("provider")
                        if (provider != null && provider.has("identifier")) {
                            var identifier:JSONObject? = provider.getJSONObject("identifier")
                            if (identifier != null) {
                                var system: String? = null
                                var npi: String? = null
                                if (identifier!!.has("system")) {
                                    system = identifier!!.getString("system")
                                }

                                // An identifier that carries its number under value but not code
                                // adds nothing here, even when its system is the NPI system.
                                if (identifier!!.has("code")) {
                                    npi = identifier!!.getString("code")
                                }

                                if (system != null && npi != null && system == "http://hl7.org/fhir/sid/us-npi") {
                                    if (!npis.contains(npi)) {
                                        npis.add(npi)
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }

    /**
     * Returns the NPI of the first care-team member whose provider identifier uses the NPI system,
     * paired with the last qualification code of that member, and adds the NPI to npis; without
     * such a member the pair holds the last identifier value read, or "-1", with a null code.
     */
    fun addAndReturnProvider(resourceJson: JSONObject, npis: MutableList<String>): Pair<String,String?> {
        // get provider and add to npilist
        var npiSet = mutableSetOf<String>()
        // keeps the last identifier value seen, "-1" until one is found
        var npi: String = "-1"
        if (resourceJson.has("careTeam")) {
            var careTeam = resourceJson.getJSONArray("careTeam")
            var len = careTeam.length() - 1
            for (i in 0..len) {
                var c = careTeam.getJSONObject(i)
                if (c != null && c.has("provider")) {
                    var provider = c.getJSONObject("provider")
                    if (provider != null && provider.has("identifier")) {
                        var identifier:JSONObject? = provider.getJSONObject("identifier")
                        if (identifier != null) {
                            var system: String? = null
                            if (identifier!!.has("system")) {
                                system = identifier!!.getString("system")
                            }

                            if (identifier!!.has("value")) {
                                npi = identifier!!.getString("value")
                            }

                            // The value read above is kept even for identifiers under other
                            // systems, which is how a value from an earlier member can end up in
                            // the final fallback pair.
                            if (system != null && system == "http://hl7.org/fhir/sid/us-npi") {
                                if (!npis.contains(npi)) {
                                    npis.add(npi)
                                }
                                var codingArray:JSONArray? = null
                                var code:String? = null
                                if (c.has("qualification")) {
                                    var qualificationObject = c.getJSONObject("qualification")
                                    if (qualificationObject != null && qualificationObject.has("coding")) {
                                        codingArray = qualificationObject.getJSONArray("coding")
                                        var codingArrayLength = codingArray.length() - 1
                                        // Every coding with a code overwrites the previous one, so
                                        // for codings with codes "A" then "B" the pair carries
                                        // "B".
                                        for (j in 0..codingArrayLength ) {
                                            var codingJson = codingArray.getJSONObject(j)
                                            if (codingJson != null && codingJson.has("code")) {
                                                code = codingJson.getString("code")
                                            }
                                        }
                                    }
                                }
                                // Only the first NPI member is used; later members are neither
                                // returned nor added to npis.
                                return Pair<String,String?>(npi,code)
                            }
                        }
                    }
                }

            }

        }
        return Pair<String,String?>(npi,null)
    }

    /**
     * Adds every care-team NPI that uses the NPI system and has a value to npis without
     * duplicates, and returns them in care-team order, or null when none was found.
     */
    fun addProvidersToNpiListAndGetNpis(resourceJson: JSONObject, npis: MutableList<String>): JSONArray? {
        var found = false
        var npiSet:JSONArray? = null
        if (resourceJson.has("careTeam") ) {
            var careTeam = resourceJson.getJSONArray("careTeam")
            var len = careTeam.length() - 1
            for (i in 0..len) {
                var c = careTeam.getJSONObject(i)
                if (c.has("provider")) {
                    var provider = c.getJSONObject("provider")
                    if (provider.has("identifier")) {
                        var identifier = provider.getJSONObject("identifier")
                        if (identifier != null) {
                            var system: String? = null
                            var npi: String? = null
                            if (identifier.has("system")) {
                                system = identifier.getString("system")
                            }

                            if (identifier.has("value")) {
                                npi = identifier.getString("value")
                            }

                            if (npi != null && system != null && system == "http://hl7.org/fhir/sid/us-npi") {
                                found = true
                                if (!npis.contains(npi)) {
                                    npis.add(npi)
                                }
                                // The array is created on the first match, so an empty array is
                                // never returned; unlike npis, it keeps repeats, so a provider
                                // listed twice appears twice.
                                if (npiSet == null) npiSet = JSONArray()
                                npiSet!!.put(npi)

                            }
                        }
                    }
                }

            }

        }
        // found is set together with the first put, so this returns null exactly when npiSet is
        // still null.
        if (found) return npiSet
        else return null
    }

    /**
     * Returns the facility identifier's value when it uses the NPI system, adding it to npis
     * unless already listed, and null otherwise; the organization key is not consulted here.
     */
    fun addFacilityToNpiListAndGetNpi(resourceJson: JSONObject, npis: MutableList<String>): String? {
        var found = false
        var facilityNpi: String? = null
        if (resourceJson.has("facility") ) {
            var facility = resourceJson.getJSONObject("facility")
            if (facility.has("identifier")) {
                var identifier = facility.getJSONObject("identifier")
                if (identifier != null) {
                    var system: String? = null
                    var npi: String? = null
                    if (identifier.has("system")) {
                        system = identifier.getString("system")
                    }

                    if (identifier.has("value")) {
                        npi = identifier.getString("value")
                    }
                    // Value and system must both be present and the system must be the NPI system;
                    // an identifier under any other system leaves the list untouched.
                    if (npi != null && system != null && system == "http://hl7.org/fhir/sid/us-npi") {
                        if (!npis.contains(npi)) {
                            npis.add(npi)
                        }
                        found = true
                        facilityNpi =npi

                    }
                }
            }
        }
        if (found) return facilityNpi
        else return null
    }

    /**
     * Returns the identifier value of the first care-team member with a provider whose identifier
     * has both system and value, whatever the system, adding it to npis; returns null when no
     * member qualifies.
     */
    fun getPrimaryProviderAndNpi(resource: JSONObject, npis: MutableList<String>):String? {
        var provIdentifierNpi: String? = null

        var role:Role? = null
        var sequence:Int? = null
        var identifier = mutableListOf<String>()
        if (resource.has("careTeam") ) {
            var careTeam = resource.getJSONArray("careTeam")
            if (careTeam != null) {
                var len = careTeam.length() - 1
                for (i in 0..len) {
                    var c = careTeam.getJSONObject(i)
                    if (c.has("provider") ) {
                        if (c.has("sequence")) {
                            // sequence is stored as a string and converted with toInt, so a
                            // non-numeric sequence on any member reached before the match throws
                            // NumberFormatException.
                            sequence = c.getString("sequence").toInt()
                        }
                        if (c.has("role")) {
                            var r = c.getJSONObject("role")
                            // A member with a role must have a first role coding with display and
                            // code, or getJSONArray and getString throw JSONException before its
                            // provider is looked at.
                            var coding = r.getJSONArray("coding").getJSONObject(0)
                            var displayString = coding.getString("display")
                            var codeString = coding.getString("code")
                            role = Role(displayString,codeString)

                        }
                        var provider = c.getJSONObject("provider")
                        if (provider.has("identifier")) {
                            var provIdentifier = provider.getJSONObject("identifier")
                            if (provIdentifier != null) {
                                var systemValue = provIdentifier.getValue("system")
                                var value = provIdentifier.getValue("value")
                                // getValue results are checked for null, so an identifier lacking
                                // system or value is passed over and the scan continues with the
                                // next member.
                                if ( systemValue != null && value != null){
                                    if (!npis.contains(value)) {
                                        npis.add(value)
                                    }
                                    provIdentifierNpi = value
                                    // Breaking here makes the first qualifying member the only one
                                    // returned or added.
                                    break
                                }


                            }
                        }
                    }
                }

            }
        }
        return provIdentifierNpi
    }

    /**
     * Adds to npis every care-team member whose role coding contains the CommonConstants.primary
     * code and whose provider identifier has a value under the NPI system; members without that
     * role are skipped.
     */
    fun addPrimaryProviderNpi(resourceJson: JSONObject, npis: MutableList<String>) {

        if (resourceJson.has("careTeam") ) {
            var careTeam = resourceJson.getJSONArray("careTeam")
            if (careTeam != null) {
                var len = careTeam.length() - 1
                for (i in 0..len) {
                    var c = careTeam.getJSONObject(i)
                    if (c.has(CommonConstants.role)) {
                        var roleObject = c.getJSONObject("role")
                        if (roleObject != null && roleObject.has(CommonConstants.coding)) {
                            val coding = roleObject.getJSONArray(CommonConstants.coding)
                            // getCode returns the key itself when any role coding has that code,
                            // so the non-null check is a membership test, whichever position the
                            // coding holds.
                            val codeString = getCode(CommonConstants.primary,coding)
                            if (codeString != null) {
                                // has primary
                                if (c.has(CommonConstants.provider)) {
                                    var provider = c.getJSONObject(CommonConstants.provider)
                                    if ( provider.has(CommonConstants.identifier)) {
                                        var identifier = provider.getJSONObject(CommonConstants.identifier)
                                        var system: String? = null
                                        var npi: String? = null
                                        if (identifier.has(CommonConstants.system)) {
                                            system = identifier.getString(CommonConstants.system)
                                        }
                                        if (identifier.has(CommonConstants.value)) {
                                            npi = identifier.getString(CommonConstants.value)
                                        }
                                        // Several primary members each contribute, unlike
                                        // addAndReturnPrimaryProviderNpi, which stops at the
                                        // first.
                                        if (npi != null && system != null && system == "http://hl7.org/fhir/sid/us-npi") {
                                            if (!npis.contains(npi)) {
                                                npis.add(npi)
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }



                }

            }
        }
    }

    /**
     * Same selection as addPrimaryProviderNpi, but stops at the first primary member with a value
     * under the NPI system, adds it to npis and returns it; returns null when there is none.
     */
    fun addAndReturnPrimaryProviderNpi(resourceJson: JSONObject, npis: MutableList<String>):String? {
        if (resourceJson.has("careTeam") ) {
            var careTeam = resourceJson.getJSONArray("careTeam")
            if (careTeam != null) {
                var len = careTeam.length() - 1
                for (i in 0..len) {
                    var c = careTeam.getJSONObject(i)
                    if (c.has(CommonConstants.role)) {
                        var roleObject = c.getJSONObject("role")
                        if (roleObject != null && roleObject.has(CommonConstants.coding)) {
                            val coding = roleObject.getJSONArray(CommonConstants.coding)
                            val codeString = getCode(CommonConstants.primary,coding)
                            if (codeString != null) {
                                // has primary
                                if (c.has(CommonConstants.provider)) {
                                    var provider = c.getJSONObject(CommonConstants.provider)
                                    if ( provider.has(CommonConstants.identifier)) {
                                        var identifier = provider.getJSONObject(CommonConstants.identifier)
                                        var system: String? = null
                                        var npi: String? = null
                                        if (identifier.has(CommonConstants.system)) {
                                            system = identifier.getString(CommonConstants.system)
                                        }
                                        if (identifier.has(CommonConstants.value)) {
                                            npi = identifier.getString(CommonConstants.value)
                                        }
                                        if (npi != null && system != null && system == "http://hl7.org/fhir/sid/us-npi") {
                                            if (!npis.contains(npi)) {
                                                npis.add(npi)
                                            }
                                            // A primary member whose identifier uses another
                                            // system does not stop the scan; the loop goes on to
                                            // later members.
                                            return npi
                                        } // has system
                                    } // has identifier
                                }  // has provider
                            } // has primary codestring
                        }  // has role with coding
                    } //has role

                } // for all json array

            }
        }
        return null
    }



    /**
     * Returns key when any entry of codingArray has a code equal to it and null otherwise, so the
     * result only tells whether the code is present; entries without a code are skipped.
     */
    fun getCode(key: String, codingArray: JSONArray):String? {

        var cLen = codingArray.length() - 1
        for (k in 0..cLen) {
            var val_obj = codingArray.getJSONObject(k)
            if (val_obj.has(CommonConstants.code)) {
                var code_str = val_obj.getString(CommonConstants.code)
                if (code_str == key) {
                        return code_str
                    }
                }

        }
        return null
    }



    /**
     * Returns true when any element of typeArray has a coding array containing key as a code;
     * despite the name it serves any diagnosis type, and is called with "principal" and
     * "admitting".
     */
    fun hasPrincipalDiagnosis(key:String, typeArray:JSONArray):Boolean {
        var codingArrayLength = typeArray.length() - 1
        for (k in 0..codingArrayLength) {
            var codingArrayObject = typeArray.getJSONObject(k)
            if (codingArrayObject.has(CommonConstants.coding)) {
                var codingArray = codingArrayObject.getJSONArray(CommonConstants.coding)
                var code =  getCode(key,codingArray)
                if (code != null) return true
            }
        }
        return false
    }

    /**
     * Returns the coding array of the first diagnosis whose type codings include "principal" and
     * that has a diagnosisCodeableConcept with coding, or null; type must be an array here, since
     * getJSONArray throws on an object.
     */
    fun getPrincipalDiagnosisCoding(resourceJson: JSONObject):JSONArray? {
        if (resourceJson.has("diagnosis") ) {
            var diagnosisJsonArray = resourceJson.getJSONArray("diagnosis")
            val len = diagnosisJsonArray.length()
            //loop through to get principal
            for (j in 0..len-1) {
                var diagnosisJsonObject :JSONObject= diagnosisJsonArray.getJSONObject(j)
                if (diagnosisJsonObject.has("type")) {
                    var typeArray = diagnosisJsonObject.getJSONArray("type")
                    // A principal diagnosis without a codeable concept or coding does not end the
                    // search; a later principal entry can still supply the result.
                    if (hasPrincipalDiagnosis("principal",typeArray)) {
                        if (diagnosisJsonObject.has("diagnosisCodeableConcept")) {
                            var diagnosisCodeableConcept =  diagnosisJsonObject.getJSONObject("diagnosisCodeableConcept")
                            if (diagnosisCodeableConcept.has(CommonConstants.coding)) {
                                return diagnosisCodeableConcept.getJSONArray(CommonConstants.coding)
                            }

                        }
                    }

                }
            }

        }

        return null
    }
    /**
     * Like getPrincipalDiagnosisCoding, but also requires a sequence and returns it with the
     * coding, so a principal entry without a sequence is skipped in favour of a later one.
     */
    fun getPrincipalDiagnosisSeqAndCoding(resourceJson: JSONObject):Pair<Int,JSONArray>? {
        if (resourceJson.has("diagnosis") ) {
            var diagnosisJsonArray = resourceJson.getJSONArray("diagnosis")
            val len = diagnosisJsonArray.length()
            //loop through to get principal
            for (j in 0..len-1) {
                var diagnosisJsonObject : JSONObject = diagnosisJsonArray.getJSONObject(j)
                if (diagnosisJsonObject.has("type")) {
                    var typeArray = diagnosisJsonObject.getJSONArray("type")
                    if (hasPrincipalDiagnosis("principal",typeArray)) {
                        if (diagnosisJsonObject.has("diagnosisCodeableConcept")) {
                            var diagnosisCodeableConcept =  diagnosisJsonObject.getJSONObject("diagnosisCodeableConcept")
                            if (diagnosisCodeableConcept.has(CommonConstants.coding)) {
                                // getInt throws JSONException for a sequence that is not a number
                                // or numeric string.
                                if (diagnosisJsonObject.has("sequence")) {
                                    var sequenceNumber = diagnosisJsonObject.getInt("sequence")
                                    // sequence, coding array
                                    return Pair(sequenceNumber,diagnosisCodeableConcept.getJSONArray(CommonConstants.coding))
                                }


                            }

                        }
                    }

                }
            }

        }

        return null
    }


    /**
     * Returns the coding array of the first diagnosis typed "admitting", under the same rules that
     * getPrincipalDiagnosisCoding applies to "principal".
     */
    fun getAdmittingDiagnosisCoding(resourceJson: JSONObject):JSONArray? {
        if (resourceJson.has("diagnosis") ) {
            var diagnosisJsonArray = resourceJson.getJSONArray("diagnosis")
            val len = diagnosisJsonArray.length()
            //loop through to get admitting
            for (j in 0..len-1) {
                var diagnosisJsonObject :JSONObject= diagnosisJsonArray.getJSONObject(j)
                if (diagnosisJsonObject.has("type")) {
                    var typeArray = diagnosisJsonObject.getJSONArray("type")
                    // The same type test is used with the admitting key, so one diagnosis typed
                    // both principal and admitting can be returned by both this method and the
                    // principal lookups.
                    if (hasPrincipalDiagnosis("admitting",typeArray)) {
                        if (diagnosisJsonObject.has("diagnosisCodeableConcept")) {
                            var diagnosisCodeableConcept =  diagnosisJsonObject.getJSONObject("diagnosisCodeableConcept")
                            if (diagnosisCodeableConcept.has(CommonConstants.coding)) {
                                return diagnosisCodeableConcept.getJSONArray(CommonConstants.coding)
                            }

                        }
                    }

                }
            }

        }

        return null
    }
    /**
     * Admitting counterpart of getPrincipalDiagnosisSeqAndCoding: returns the sequence and coding
     * of the first admitting diagnosis that carries a sequence, or null.
     */
    fun getAdmittingDiagnosisCodingAndSequense(resourceJson: JSONObject):Pair<Int,JSONArray>? {
        if (resourceJson.has("diagnosis") ) {
            var diagnosisJsonArray = resourceJson.getJSONArray("diagnosis")
            val len = diagnosisJsonArray.length()
            //loop through to get admitting
            for (j in 0..len-1) {
                var diagnosisJsonObject :JSONObject= diagnosisJsonArray.getJSONObject(j)
                if (diagnosisJsonObject.has("type")) {
                    var typeArray = diagnosisJsonObject.getJSONArray("type")
                    if (hasPrincipalDiagnosis("admitting",typeArray)) {
                        if (diagnosisJsonObject.has("diagnosisCodeableConcept")) {
                            var diagnosisCodeableConcept =  diagnosisJsonObject.getJSONObject("diagnosisCodeableConcept")
                            if (diagnosisCodeableConcept.has(CommonConstants.coding)) {
                                if (diagnosisJsonObject.has("sequence")) {
                                    var sequenceNumber = diagnosisJsonObject.getInt("sequence")
                                    return Pair(sequenceNumber,diagnosisCodeableConcept.getJSONArray(CommonConstants.coding))
                                }


                            }

                        }
                    }

                }
            }

        }

        return null
    }


    /**
     * Builds a key from the first coding entry only, as its code followed by the letters and
     * digits of its system; later entries are never read, and a first entry lacking code or system
     * gives null.
     */
    fun getFirstCode(coding:JSONArray):String? {
        if (coding.length() == 0) return null
        val coding_map_obj = coding.getJSONObject(0)
        if (!coding_map_obj.has("code")) return null
        if (!coding_map_obj.has("system")) return null
        val system = coding_map_obj.getString("system")
        val code = coding_map_obj.getString("code")
        var buffer  = ""
        // Punctuation in the system is dropped, so code "12" with system "sys:v-2/x" gives
        // "12sysv2x"; isLetterOrDigit also keeps non-ASCII letters.
        for (i in system) {
            if (i.isLetterOrDigit()) {
                buffer +=i
            }
        }
        return code+buffer
    }

    /**
     * Finds the first service coding whose system equals key and returns its code followed by the
     * letters and digits of that system, the same key form as getFirstCode; returns null when the
     * item has no service, no coding, or no match.
     */
    fun getHcpcsCodeSystem(key:String,item:JSONObject):String? {
        if (item.has("service") ) {
            var service = item.getJSONObject("service")
             if (service.has("coding"))   {
                var codingArray = service.getJSONArray("coding")
                var len = codingArray.length() - 1
                for (i in 0..len) {
                    var codingJsonObject = codingArray.getJSONObject(i)
                   if (codingJsonObject.has("code") && codingJsonObject.has("system"))  {
                       var system = codingJsonObject.getString("system")
                       // Entries lacking code or system are passed over, and a system match is
                       // exact, so an entry whose system differs only in case is not used.
                       if (system == key)  {
                          var code = codingJsonObject.getString("code")
                          var buffer = ""
                          for (i in system) {
                              if (i.isLetterOrDigit()) {
                                  buffer += i
                              }
                          }
                          return code + buffer
                       }
                   }
                }
             }
        }

        return null


    }

    /**
     * Reads coding as a single object, not an array; getJSONObject throws JSONException when
     * coding is missing or is an array. Code and system are required and display is optional.
     */
    fun getHxCoding(jsonObject:JSONObject):HxCoding? {
        var codingJson = jsonObject.getJSONObject(CommonConstants.coding)
        var code:String? = null
        if (codingJson.has(CommonConstants.code)) {
            code = codingJson.getString(CommonConstants.code)
        }
        var system:String? = null
        if (codingJson.has(CommonConstants.system)) {
            system = codingJson.getString(CommonConstants.system)
        }
        var display:String? = null
        if (codingJson.has(CommonConstants.display)) {
            display = codingJson.getString(CommonConstants.display)
        }
        if (code != null && system != null) {
            return  HxCoding(code,system,display)
        }
        return null
    }

     /**
      * Builds a Diagnosis from a server reply object of type diagnosis that holds an id, a
      * decodedObject with text, shortText and deduplicationKey, and a coding object with code and
      * system; returns null as soon as any of these is missing.
      */
     fun createDiagnosis(serverPd: JSONObject, subType:String = OutputModelConstants.other): Diagnosis? {
         if (!serverPd.has(OutputModelConstants.type)) return null
         // The type value must equal OutputModelConstants.diagnosis exactly; any other type
         // returns null rather than throwing.
         if (serverPd.getString(OutputModelConstants.type) != OutputModelConstants.diagnosis) return null
         if (!serverPd.has(OutputModelConstants.id)) return null
         val decoded_id = serverPd.getString(OutputModelConstants.id)
         if (!serverPd.has("decodedObject")) return null
         val decodedObject = serverPd.getJSONObject("decodedObject")
         if (!decodedObject.has(OutputModelConstants.text)) return null
         if (!decodedObject.has(OutputModelConstants.shortText)) return null
         if (!decodedObject.has(OutputModelConstants.deduplicationKey)) return null
         if (!serverPd.has(OutputModelConstants.coding)) return null
         val decodedText = decodedObject.getString(OutputModelConstants.text)
         val decodedShortText = decodedObject.getString(OutputModelConstants.shortText)
         val deduplicationKey = decodedObject.getString(OutputModelConstants.deduplicationKey)
         val hxCodingObj = serverPd.getJSONObject(OutputModelConstants.coding)
         var code:String? = null
         var system:String? = null
         if (hxCodingObj.has(OutputModelConstants.code)) {
             code = hxCodingObj.getString(OutputModelConstants.code)
         }
         if (hxCodingObj.has(OutputModelConstants.system)) {
             system = hxCodingObj.getString(OutputModelConstants.system)
         }
         // The display of the server coding is not carried over; the HxCoding always gets a null
         // display.
         if (code == null || system == null) return null
         val hxCoding = HxCoding(code, system, null)
         return Diagnosis(decoded_id, decodedText, decodedShortText,hxCoding,deduplicationKey,subType)
     }


    /**
     * Rebuilds a Diagnosis from a flat object with id, text, shortText, deduplicationKey, subType
     * and an hxCoding object with code and system, keeping the stored subType instead of a
     * default.
     */
    fun createValdanixDiagnosis(jsonObject:JSONObject): Diagnosis? {

         if (!jsonObject.has(OutputModelConstants.id)) return null
         val decoded_id = jsonObject.getString(OutputModelConstants.id)
         if (!jsonObject.has(OutputModelConstants.shortText)) return null
         if (!jsonObject.has(OutputModelConstants.deduplicationKey)) return null
         if (!jsonObject.has(OutputModelConstants.hxCoding)) return null
         if (!jsonObject.has(OutputModelConstants.subType)) return null
         val decodedText = jsonObject.getString(OutputModelConstants.text)
         val decodedShortText = jsonObject.getString(OutputModelConstants.shortText)
         val deduplicationKey = jsonObject.getString(OutputModelConstants.deduplicationKey)
         val subtype = jsonObject.getString(OutputModelConstants.subType)
         val hxCodingObj = jsonObject.getJSONObject(OutputModelConstants.hxCoding)
         var code:String? = null
         var system:String? = null
         if (hxCodingObj.has(OutputModelConstants.code)) {
             code = hxCodingObj.getString(OutputModelConstants.code)
         }
         if (hxCodingObj.has(OutputModelConstants.system)) {
             system = hxCodingObj.getString(OutputModelConstants.system)
         }
         if (code == null || system == null) return null
         val hxCoding = HxCoding(code, system, null)
         return Diagnosis(decoded_id, decodedText, decodedShortText,hxCoding,deduplicationKey,subtype)
     }


    /**
     * Builds a Provider only from an individual NPI record, one whose enumerationType is "NPI-1";
     * any other or missing enumerationType returns null, and the remaining fields stay optional
     * apart from those asserted below.
     */
    fun buildProvider(providerJson: JSONObject, sourceId:String):Provider? {
        var enumerationType:String? = null
        if (providerJson.has("enumerationType")) {
            enumerationType = providerJson.getString("enumerationType")
        }
        if (enumerationType == null) return null
        if (enumerationType == "NPI-1") {
            var phone:String? = null
            if (providerJson.has(OutputModelConstants.phone)) {
                phone = providerJson.getString(OutputModelConstants.phone)
            }
            var code:String? = null
            if (providerJson.has(CommonConstants.code)) {
                code = providerJson.getString(CommonConstants.code)
            }
            var addressLine1:String?=null
            if (providerJson.has(OutputModelConstants.addressLine1)) {
                addressLine1 = providerJson.getString(OutputModelConstants.addressLine1)
            }
            var addressLine2:String?=null
            if (providerJson.has(OutputModelConstants.addressLine2)) {
                addressLine2 = providerJson.getString(OutputModelConstants.addressLine2)
            }
            var cityString:String?=null
            if (providerJson.has(OutputModelConstants.city)) {
                cityString = providerJson.getString(OutputModelConstants.city)
            }
            var classificationString:String?=null
            if (providerJson.has(OutputModelConstants.classification)) {
                classificationString = providerJson.getString(OutputModelConstants.classification)
            }
            var fax:String?=null
            if (providerJson.has(OutputModelConstants.fax)) {
                fax = providerJson.getString(OutputModelConstants.fax)
            }
            var postalCodeString:String?=null
            if (providerJson.has(OutputModelConstants.postalCode)) {
                postalCodeString = providerJson.getString(OutputModelConstants.postalCode)
            }
            var role:Role? = null
            // The role is kept only when it has both name and code; a role missing either leaves
            // role null instead of failing.
            if (providerJson.has(OutputModelConstants.role)) {
                var roleObject = providerJson.getJSONObject(OutputModelConstants.role)
                var name:String? = null
                var code:String? = null
                if (roleObject.has("name")) {
                    name = roleObject.getString("name")
                }
                if (roleObject.has("code")) {
                    code = roleObject.getString("code")

                }
                if (code != null && name != null) {
                    role = Role(name,code)
                }

            }
            var stateString:String?=null
            if (providerJson.has(OutputModelConstants.state)) {
                stateString = providerJson.getString(OutputModelConstants.state)
            }
            // subclassificationString and middleNameLegalName are never assigned, so those
            // Provider fields are always null.
            var subclassificationString:String?=null
            var credential:String?=null
            var lastNameLegalName:String?=null
            if (providerJson.has(OutputModelConstants.legalCredential)) {
                credential = providerJson.getString(OutputModelConstants.legalCredential)
            }
            if (providerJson.has(OutputModelConstants.LegalProviderLastName)) {
                lastNameLegalName = providerJson.getString(OutputModelConstants.LegalProviderLastName)
            }
            var firstNameLegalName:String?=null
            if (providerJson.has(OutputModelConstants.LegalProviderFirstName)) {
                firstNameLegalName = providerJson.getString(OutputModelConstants.LegalProviderFirstName)
            }
            var middleNameLegalName:String?=null

            // The last name and NPI code are asserted non-null, so an NPI-1 record lacking either
            // throws NullPointerException instead of returning null.
            return  Provider(
                OutputModelConstants.provider,
                firstNameLegalName,
                lastNameLegalName!!,
                addressLine1,
                addressLine2,
                cityString,
                classificationString,
                fax,
                credential,
                middleNameLegalName,
                phone,
                postalCodeString,
                stateString,
                subclassificationString,
                sourceId,
                code!!,
                role
            )
        }
        return null
    }

    /**
     * Builds an Organization only from an organization NPI record, enumerationType "NPI-2"; the
     * business name and code must be present, as both are asserted non-null when the Organization
     * is built.
     */
    fun buildOrganization(providerJson: JSONObject, sourceId:String):Organization? {
        var enumerationType:String? = null
        if (providerJson.has("enumerationType")) {
            enumerationType = providerJson.getString("enumerationType")
        }
        if (enumerationType == null) return null
        if (enumerationType != "NPI-2") return null

        var phone:String? = null
        if (providerJson.has(OutputModelConstants.phone)) {
             phone = providerJson.getString(OutputModelConstants.phone)
        }
        var npiCode:String? = null
        if (providerJson.has(CommonConstants.code)) {
            npiCode = providerJson.getString(CommonConstants.code)
        }
        var addressFirstLine:String?=null
        if (providerJson.has(OutputModelConstants.addressLine1)) {
            addressFirstLine = providerJson.getString(OutputModelConstants.addressLine1)
        }
        var addressLineSecond:String?=null
        if (providerJson.has(OutputModelConstants.addressLine2)) {
            addressLineSecond = providerJson.getString(OutputModelConstants.addressLine2)
        }
        // localityName is read from the classification key and stateOrProvinceNameString from the
        // licenseNumber key, and they reach the Organization in those positions.
        var localityName:String?=null
        if (providerJson.has(OutputModelConstants.classification)) {
            localityName = providerJson.getString(OutputModelConstants.classification)
        }
        var stateOrProvinceNameString:String?=null
        if (providerJson.has(OutputModelConstants.licenseNumber)) {
            stateOrProvinceNameString = providerJson.getString(OutputModelConstants.licenseNumber)
        }
        var cityString:String?=null
        if (providerJson.has(OutputModelConstants.city)) {
            cityString = providerJson.getString(OutputModelConstants.city)
        }
        var faxString:String?=null
        if (providerJson.has(OutputModelConstants.fax)) {
            faxString = providerJson.getString(OutputModelConstants.fax)
        }
        var postalCodeString:String?=null
        if (providerJson.has(OutputModelConstants.postalCode)) {
            postalCodeString = providerJson.getString(OutputModelConstants.postalCode)
        }
        var stateString:String?=null
        if (providerJson.has(OutputModelConstants.state)) {
            stateString = providerJson.getString(OutputModelConstants.state)
        }
        var orgName:String?=null
        if (providerJson.has(OutputModelConstants.businessName)) {
            orgName = providerJson.getString(OutputModelConstants.businessName)
        }
        // Always null, so the Organization's digital access address slot is never filled.
        var digitalAccessAddressString:String?=null
        return  Organization(
                OutputModelConstants.organization,
                orgName!!,
        addressFirstLine,
        addressLineSecond,
        cityString,
        localityName,
        faxString,
        stateOrProvinceNameString,
        phone,
        postalCodeString,
        stateString,
        digitalAccessAddressString,
        sourceId,
        npiCode!!
            )

    }


    /**
     * Builds a Provider for each NPI in localObject's provider_npis whose record in npis is NPI-1,
     * in list order; returns null when provider_npis is absent or when any listed NPI has no
     * record.
     */
    fun buildProviderListFromNpis(npis: JSONObject,localObject:JSONObject,sourceId:String) : List<Provider>? {
        var providerList:MutableList<Provider>? = null
        if (localObject.has("provider_npis")) {
            var providerArray = localObject.getJSONArray("provider_npis")
            val len = providerArray.length()
            for (i in 0..len-1) {
                var npi = providerArray.getString(i)
                // One NPI missing from the lookup discards the whole result, including providers
                // already built for earlier NPIs.
                if (!npis.has(npi)) {
                    return null
                }
                if (npis.has(npi)) {
                    var npiJsonObj = npis.getJSONObject(npi)
                    if (npiJsonObj.has("enumerationType")) {
                        if (npiJsonObj.getString("enumerationType") == "NPI-1") {
                            var pro = buildProvider(npiJsonObj,sourceId)
                            // The list is created at the first NPI-1 record, even when
                            // buildProvider then returns null, so an empty list can come back;
                            // with no NPI-1 records at all the result is null.
                            if (providerList == null) providerList = mutableListOf<Provider>()
                            if (pro != null)providerList.add(pro)

                        }
                    }
                }

            }
            return providerList

        } else return null
    }

    /**
     * Maps care-team sequence to Provider for each NPI-1 record named in provider_npis; an empty
     * map means no provider_npis key, and null means some listed NPI has no record.
     */
    fun buildSeqProviderListFromNpis(npis: JSONObject,localObject:JSONObject,sourceId:String) : HashMap<Int,Provider>? {
        var providerList = HashMap<Int,Provider>()
        if (localObject.has("provider_npis")) {
            var providerArray = localObject.getJSONArray("provider_npis")
            val len = providerArray.length()
            for (i in 0..len-1) {
                var npi = providerArray.getString(i)
                if (!npis.has(npi)) {
                    return null
                }
                if (npis.has(npi)) {
                    var npiJsonObj = npis.getJSONObject(npi)
                    var sequence:Int = -1
                    if (npiJsonObj.has("sequence")) {
                           sequence = npiJsonObj.getInt("sequence")
                    }
                    if (npiJsonObj.has("enumerationType")) {
                        if (npiJsonObj.getString("enumerationType") == "NPI-1") {
                            var pro = buildProvider(npiJsonObj,sourceId)
                            // Records without a sequence keep -1 and are left out; two records
                            // with the same sequence keep the later Provider.
                            if (pro != null && sequence != -1) providerList.put(sequence,pro)

                        }
                    }
                }

            }
            return providerList

        } else return providerList
    }


    /**
     * Resolves the single provider_npi of localObject to a Provider when its record is NPI-1; a
     * missing key, missing record or other enumeration type gives null.
     */
    fun buildProviderFrom(npis: JSONObject,localObject:JSONObject,sourceId:String) : Provider? {
        var providerList = HashMap<Int,Provider>()
        if (localObject.has("provider_npi")) {
            var npi = localObject.getString("provider_npi")
                if (!npis.has(npi)) {
                    return null
                }
                if (npis.has(npi)) {
                    var npiJsonObj = npis.getJSONObject(npi)
                    if (npiJsonObj.has("enumerationType")) {
                        if (npiJsonObj.getString("enumerationType") == "NPI-1") {
                            var pro = buildProvider(npiJsonObj,sourceId)
                            return pro
                        }
                    }
                }

            }
        return null
        }


    /**
     * Resolves localObject to an Organization, preferring facility_npi and otherwise provider_npi,
     * when the referenced record is NPI-2; returns null in every other case.
     */
    fun createOrganizationFrom(npis: JSONObject,localObject:JSONObject,sourceId:String) : Organization? {

        if (localObject.has("facility_npi")) {
            var facility_npi = localObject.getString("facility_npi")
            // The facility NPI must have a record in npis, since getJSONObject throws
            // JSONException when it is absent; the provider branch checks with has first instead.
            var npiJsonObj = npis.getJSONObject(facility_npi)
            if (npiJsonObj.has("enumerationType")) {
                if (npiJsonObj.getString("enumerationType") == "NPI-2") {
                    var organization = buildOrganization(npiJsonObj,sourceId)
                    if (organization != null) return organization
                }

            }
        } else if (localObject.has("provider_npi")) {
            // Only reached when facility_npi is absent; a facility record that is not NPI-2
            // returns null without trying provider_npi.
            var npi = localObject.getString("provider_npi")
            if (!npis.has(npi)) {
                return null
            }
            if (npis.has(npi)) {
                var npiJsonObj = npis.getJSONObject(npi)
                if (npiJsonObj.has("enumerationType")) {
                    if (npiJsonObj.getString("enumerationType") == "NPI-2") {
                        var organization = buildOrganization(npiJsonObj,sourceId)
                        return organization
                    }
                }
            }

        }
        return null
    }


    /**
     * Turns the keys listed in serverObject's other_diagnosis into Diagnosis objects using the
     * entries stored under those keys in codesJsonObj, with the default subType; returns null when
     * other_diagnosis is absent.
     */
    fun buildOtherDiagnosis(codesJsonObj:JSONObject, serverObject: JSONObject, sourceId:String):List<Diagnosis>? {
        var fhirUtils = FhirR2Utils(api)
        if (serverObject.has("other_diagnosis")) {
            var diArray = serverObject.getJSONArray("other_diagnosis")
            val len = diArray.length()
            var diList:MutableList<Diagnosis>? = null
            for (i in 0..len-1) {
                var diKey = diArray.getString(i)
                // Keys with no entry in codesJsonObj are skipped silently, and keep their order
                // otherwise.
                if (codesJsonObj.has(diKey)) {
                    var diJSon = codesJsonObj.getJSONObject(diKey)
                    var diag = fhirUtils.createDiagnosis(diJSon)
                    // The list is created on the first key found, even if createDiagnosis then
                    // rejects that entry, so an empty list can come back when every found entry is
                    // incomplete.
                    if (diList == null) {
                        diList = mutableListOf<Diagnosis>()
                    }
                    if (diag != null)diList.add(diag)
                }


            }
            return diList
        } else return null
    }

    /**
     * Registers each diagnosis without a type, meaning neither principal nor admitting, in
     * codesToSendToServer under a key built from the resource id and sequence, and returns those
     * keys in order, or null when none qualify.
     */
    fun buildOtherDiagnosisList(resourceJson:JSONObject,codesToSendToServer:JSONObject):List<String>? {

        if (!resourceJson.has("diagnosis") ) {
            return null
        }
        var diagnosisJsonArray = resourceJson.getJSONArray("diagnosis")
        if (!resourceJson.has(OutputModelConstants.id)) {
            return null
        }
        var id = resourceJson.getString(OutputModelConstants.id)
        val len = diagnosisJsonArray.length()
        var keyList:MutableList<String>? = null
        for (j in 0..len-1) {
            var diagnosisJsonObject :JSONObject= diagnosisJsonArray.getJSONObject(j)
            var sequence:Int? = null
            // Any typed diagnosis is skipped here, leaving principal and admitting diagnoses to
            // their own lookups.
            if (diagnosisJsonObject.has("type")) continue
            if (!diagnosisJsonObject.has("diagnosisCodeableConcept")) continue
            var diagnosisCodeableConcept =  diagnosisJsonObject.getJSONObject("diagnosisCodeableConcept")
            if (diagnosisJsonObject.has("sequence")) sequence = diagnosisJsonObject.getInt("sequence")
            if (!diagnosisCodeableConcept.has(CommonConstants.coding)) continue
            var diagnosisCodeableConceptCoding =  diagnosisCodeableConcept.getJSONArray(CommonConstants.coding)
            // For resource id "e1" and sequence 3 the key is "e1_other_diagnosis_seq_3"; without a
            // sequence the key ends in "null".
            var key = id+"_other_diagnosis_seq_"+sequence

            var codesObject = JSONObject()
            codesObject.put(OutputModelConstants.type,"diagnosis")
            codesObject.put(OutputModelConstants.id,key)
            codesObject.put("original_id",id)
            // With a null sequence, org.json's put removes the key instead of storing null, so
            // such entries have no sequence field.
            codesObject.put("sequence",sequence)
            codesObject.put(CommonConstants.coding,diagnosisCodeableConceptCoding)
            // Entries with the same key overwrite one another in codesToSendToServer while keyList
            // keeps each occurrence.
            codesToSendToServer.put(key,codesObject)
            if (keyList == null) {
                keyList = mutableListOf<String>()
            }
            keyList.add(key)
        }
        return keyList
    }

    /**
     * Returns the first element of itemsArray whose integer sequence equals sequence, or null;
     * elements without a sequence are skipped.
     */
    fun getSequenceObjInItemsArray(itemsArray:JSONArray,sequence:Int):JSONObject? {
        val len = itemsArray.length()
        for (i in 0..len-1) {
            val obj = itemsArray.getJSONObject(i)
            if (obj.has("sequence")) {
                val obj_sequence = obj.getInt("sequence")
                if (obj_sequence == sequence) {
                    return obj
                }
            }
        }
        return null
    }

    /**
     * Holds the practitioner and organization references with their display texts found by
     * getOrgAndProvider; any of the four can be null.
     */
    data class OrgProvider(
    var providerRef:String?= null,
    var providerDisplay:String?= null,
    var organizationRef:String?= null,
    var organizationDisplay:String?= null
    )

    /**
     * Reads originalJson[key], either an array of reference objects or a single one, and picks the
     * references naming a practitioner and an organization together with their display texts.
     */
    fun getOrgAndProvider(originalJson:JSONObject,key:String):  OrgProvider {
        var reportEventResources: JSONArray
        try {
            reportEventResources = JSONArray()
        } catch (e: Exception) {
            return OrgProvider(null,null,null,null)
        }
        try {
            if (originalJson.has(key)) {
                // A single object is wrapped in the empty array, so the loop below handles both
                // shapes the same way.
                if (originalJson.get(key) is JSONArray) {
                    reportEventResources = originalJson.getJSONArray(key)!!
                } else {
                    reportEventResources.put(originalJson.getJSONObject(key))
                }
            }

        } catch (me: Exception) {
            // Failures while reading key are only logged; the method goes on with whatever the
            // array holds, which ends in an all-null result when nothing was read.
            Log.d(TAG,"error getting resource")
        }
        try {

            val len = reportEventResources.length()
            var provider_ref:String? = null
            var provider_display:String? = null
            var organization_ref:String? = null
            var organization_display:String? = null
            for (i in 0..len - 1) {
                val ref = reportEventResources.getJSONObject(i)
                if (ref.has("reference")) {
                    var refResrouedeId = ref.getString("reference")
                    // Matching is a case-insensitive substring test, so a later matching reference
                    // replaces an earlier one, and one reference containing both words fills both
                    // slots.
                    if (refResrouedeId.lowercase(Locale.getDefault()).indexOf("practitioner") != -1) {
                        provider_ref = refResrouedeId
                        if (ref.has("display")) {
                            provider_display = ref.getString("display")
                        }
                    }
                    if (refResrouedeId.lowercase(Locale.getDefault()).indexOf("organization") != -1) {

                        organization_ref = refResrouedeId
                        if (ref.has("display")) {
                            organization_display = ref.getString("display")
                        }
                    }

                }
            }
            // Any exception while walking the array, such as an element that is not an object,
            // gives an all-null OrgProvider instead of propagating.
            return OrgProvider(provider_ref,provider_display,organization_ref,organization_display)
        } catch (exception: Exception) {
             return OrgProvider(null,null,null,null)
        }
    }

    /**
     * Adds to allCarrierIDs each carrier claim of the bundles with a line whose place of service is
     * 20 or 23, and puts the claim in originalMap under its id when none is there yet.
     */
    fun collectCarrierIds(
        bundles: List<JSONObject>,
        allCarrierIDs: MutableList<String>,
        originalMap: MutableMap<String, JSONObject>
    ) {
        // Bundles are walked in order, so when the same claim id occurs in several bundles, the
        // first one found is the one stored in originalMap.
        bundles.forEach { bundle ->
            if (!bundle.has("entry")) return@forEach
            val entries = bundle.getJSONArray("entry")
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                if (!entry.has("resource")) continue
                val resource = entry.getJSONObject("resource")
                // Only claims whose eob-type code is "CARRIER" and that have items are examined;
                // entries without a resource are skipped.
                if (getEobType(resource) != "CARRIER" || !resource.has("item")) continue
                // A matching carrier claim must carry an id, since getString throws JSONException
                // when it is missing.
                val id = resource.getString(OutputModelConstants.id)
                val items = resource.getJSONArray("item")
                for (k in 0 until items.length()) {
                    val item = items.getJSONObject(k)
                    if (!item.has("locationCodeableConcept")) continue
                    val location = item.getJSONObject("locationCodeableConcept")
                    if (!location.has(CommonConstants.coding)) continue
                    val cArray = location.getJSONArray(CommonConstants.coding)
                    for (j in 0 until cArray.length()) {
                        val cObj = cArray.getJSONObject(j)
                        if (!cObj.has(CommonConstants.system) || !cObj.has(CommonConstants.code)) continue
                        val system = cObj.getString(CommonConstants.system)
                        val code = cObj.getString(CommonConstants.code)
                        // Code "20" counts only under the Blue Button place-of-service system,
                        // while code "23" counts under any system; the contains check adds each id
                        // at most once across all bundles and items.
                        if (((system == "https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd" && code == "20") || code == "23")
                            && !allCarrierIDs.contains(id)
                        ) {
                            allCarrierIDs.add(id)
                            // originalMap may already hold entries from the caller; an existing
                            // entry for the id is kept and not replaced.
                            if (!originalMap.containsKey(id)) {
                                originalMap.put(id, resource)
                            }
                        }
                    }
                }
            }
        }
    }

}
