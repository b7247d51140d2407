/*
 * Turns one medication record into a Medication HealthObject, or into null when a required value
 * is missing. create first needs a decodedObject in serverCodeObject and returns null at once
 * without it. It then parses an optional warnings list and the text fields from decodedObject,
 * type and coding from serverCodeObject, and status, resourceType, dateWritten and an optional
 * facility from obj. The facility can become an Organization keyed by its code. Provider and
 * dosage come from api.epicApi, and neither is required. Required values are checked in a fixed
 * order after all parsing, and the first gap ends the call with null.
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Medication
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONException
import org.json.JSONObject

class MedicationOrderFactory {
    private val TAG = "MedicationOrderFactory"
    var api: Api

    constructor(api: Api) {
        this.api = api
    }

    /**
     * Returns null when decodedObject, id, text, shortText, coding, type, period, status,
     * deduplicationKey or resourceType is missing. The values warnings, provider, organization,
     * dosage and medlineLookup are passed on even when null, and malformed JSON types still throw
     * JSONException.
     */
    @Throws(JSONException::class)
    fun create(obj: JSONObject, serverCodeObject: JSONObject): HealthObject? {
        if (api.isVerbose) {
            Log.d("verbose", "$TAG building medication")
            Log.d(TAG, "building medication")
        }
        val id = if (obj.has("id")) obj.getString("id") else null
        val decodedObject: JSONObject
        // This check comes before any other parsing, so a record without decodedObject never
        // reaches the provider or dosage lookups.
        decodedObject = if (serverCodeObject.has("decodedObject")) {
            serverCodeObject.getJSONObject("decodedObject")
        } else {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG, decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }
        // The key being absent gives null, while a present array gives a list, even an empty one;
        // for example, "warnings": [] or an array whose entries all lack text yields an empty
        // list, not null.
        val warnings: MutableList<Warning>?
        if (decodedObject.has("warnings")) {
            warnings = mutableListOf()
            val warningArray = decodedObject.getJSONArray("warnings")
            // Each array element must be a JSON object, since getJSONObject throws on any other
            // element.
            for (x in 0 until warningArray.length()) {
                val warningJson = warningArray.getJSONObject(x)
                var wText: String? = null
                var code: String? = null
                var type: String? = null
                var lastUpdated: String? = null
                if (warningJson.has("text")) {
                    wText = warningJson.getString("text")
                }
                if (warningJson.has("code")) {
                    code = warningJson.getString("code")
                }
                if (warningJson.has("type")) {
                    type = warningJson.getString("type")
                }
                if (warningJson.has("lastUpdated")) {
                    lastUpdated = warningJson.getString("lastUpdated")
                }
                var translations: Translation? = null
                // Every key of the translations object is copied into the map, and any entry that
                // cannot be read as a string throws. An empty object leaves translations null
                // rather than wrapping an empty map.
                if (warningJson.has("translations")) {
                    val translationsObject = warningJson.getJSONObject("translations")
                    val keys = translationsObject.keys()
                    val map: MutableMap<String, String> = HashMap()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = translationsObject.getString(key)
                        map[key] = value
                    }
                    if (map.size > 0) {
                        translations = Translation(map)
                    }
                }
                // A warning needs both text and code, while type, lastUpdated and translations
                // stay optional. An entry without text or code is dropped after an optional log
                // line and does not fail the whole medication.
                if (wText == null || code == null) {
                    if (api.isVerbose) {
                        Log.d(
                            "verbose",
                            "not adding warning, missing one of text, code$warningJson"
                        )
                        Log.d(
                            TAG,
                            "not adding warning, missing one of text,code, $warningJson"
                        )
                    }
                } else {
                    if (api.isVerbose) {
                        Log.d(
                            "verbose",
                            "$TAG creating Warning from $warningJson"
                        )
                        Log.d("verbose", " creating Warning from $warningJson")
                    }
                    // The non-null assertion on wText holds because this branch runs only when
                    // both wText and code passed the check above.
                    warnings.add(Warning(wText!!, code, type, lastUpdated, translations))
                }
            }
        } else {
            warnings = null
        }
        val status =
            if (obj.has("status")) obj.getString("status") else null
        val resourceType =
            if (obj.has("resourceType")) obj.getString("resourceType") else null
        var period: DatePeriod? = null

        // As with immunizations, the single dateWritten value fills both ends of a zero-length
        // period, so a record without it is rejected later for a null period.
        if (obj.has("dateWritten")) {
            val startDate = obj.getString("dateWritten")
            val trimmedDate = startDate.trimDateStr()
            period = DatePeriod()
            period.start = trimmedDate
            period.end = trimmedDate
        }
        // Falls back to "Unknown" when no care service is set. This id goes to the provider lookup
        // and also becomes the Organization's sourceId.
        val careService = api.vaApi.careService
        val careServiceId = if (careService != null) {
            careService.id
        } else {
            "Unknown"
        }
        val text =
            if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText =
            if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val medlineLookup: MedlineLookup?
        medlineLookup = if (decodedObject.has("medlineLookup")) {
            val lookup = decodedObject.getJSONObject("medlineLookup")
            val type = lookup.getString("type")
            val url = lookup.getString("url")
            MedlineLookup(type, url)
        } else {
            null
        }
        val deduplicationKey =
            if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null
        val type = if (serverCodeObject.has("type")) serverCodeObject.getString("type") else null
        var coding: Coding? = null
        // A present "coding" object always yields a Coding, even with every field absent, so only
        // a wholly missing object fails the later coding check.
        if (serverCodeObject.has("coding")) {
            Log.d("verbose", "checking coding")
            val codingJson = serverCodeObject.getJSONObject("coding")
            var code: String? = null
            var system: String? = null
            var display: String? = null
            if (codingJson.has("code")) {
                code = codingJson.getString("code")
            }
            Log.d("verbose", "checking system")
            if (codingJson.has("system")) {
                system = codingJson.getString("system")
            }
            Log.d("verbose", "checking display")
            if (codingJson.has("display")) {
                display = codingJson.getString("display")
            }
            Log.d("verbose", "creating coding object")
            coding = Coding(system, code, display)
        }
        // Unlike immunizations, a null provider does not reject the medication; it is stored
        // as-is.
        val provider = api.epicApi.getEmrProvider(obj, careServiceId)
        var organization: Organization? = null
        // The organization stays null unless the facility, its coding, a system, a code and a
        // display all exist.
        if (obj.has("facility")) {
            val facilityJson = obj.getJSONObject("facility")
            if (facilityJson.has("sequence")) {
                facilityJson.getString("sequence").toInt()
            }
            if (facilityJson.has("roleCode")) {
                // "roleDisplay" may be absent even when "roleCode" is present.
                facilityJson.optString("roleDisplay")
                facilityJson.getString("roleCode")
            }
            //checks coding and system and creates a coding object
            val codingObject = Coding()
            // code and display are read only inside the system branch, so
            // {"code":"A","display":"B"} without "system" produces no organization, while adding
            // any system value produces one with id "A" and name "B".
            if (facilityJson.has("coding")) {
                val codingJson = facilityJson.getJSONObject("coding")
                if (codingJson.has("system")) {
                    codingObject.system = codingJson.getString("system")
                    if (codingJson.has("code")) {
                        codingObject.code = codingJson.getString("code")
                    }
                    if (codingJson.has("display")) {
                        codingObject.display = codingJson.getString("display")
                    }
                    val code = codingObject.code
                    val display = codingObject.display
                    // An organization is built only when both code and display exist. The facility
                    // code is used as its id, and the care service id as its sourceId.
                    if (code != null && display != null) {
                        organization = Organization(
                            OutputModelConstants.organization,
                            display, sourceId = careServiceId, id = code
                        )
                    }
                }
            }
        }
        // Dosage comes from the raw record and is passed through without a null check.
        val dosage = api.epicApi.getEmrDosage(obj)
        if (api.isVerbose) {
            Log.d("verbose", "$TAG creating medication from$obj")
            Log.d(TAG, "creating medication from$obj")
        }
        // The required checks run in the order id, text, shortText, coding, type, period, status,
        // deduplicationKey and resourceType, and each failure returns null with only that first
        // missing value logged.
        if (id == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG id is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else if (text == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG text is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else if (shortText == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG shortText is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else {
        }
        Log.d("verbose", "checking coding")
        if (coding == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG the coding is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else if (type == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG type is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else if (period == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG period is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else if (status == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG status is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else if (deduplicationKey == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG deduplicationKey is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else if (resourceType == null) {
            if (api.isVerbose) {
                Log.d("verbose", "$TAG resourceType is null")
                Log.d(TAG, "creating medication from$obj")
            }
            return null
        } else {
        }
        // Arguments are positional, and their order differs from the Immunization constructor:
        // type sits near the end here. Keep this order in step with Medication's parameters.
        val med: HealthObject = Medication(
            id, careServiceId, text, resourceType,
            shortText, status, dosage, period, provider, organization,
            coding, warnings, deduplicationKey, type, medlineLookup
        )
        if (api.isVerbose) {
            Log.d("verbose", "$TAG create() created medication!")
            Log.d(TAG, " create() created medication!")
        }
        if (api.isVerbose) {
            Log.d("verbose", "created condition")
            Log.d(TAG, "created condition")
        }
        return med
    }
}
