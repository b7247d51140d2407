/*
 * Turns one medication resource (`obj`) and its server-side companion (`serverCodeObject`) into a
 * `Medication`, or returns null. The companion must carry "decodedObject", which supplies
 * warnings, display text, the deduplication key and the Medline lookup. The type and coding come
 * from the companion itself. Status, resource type, dates, facility and dosage come from `obj`,
 * while `api.epicApi` resolves the care service, provider and dosage text. After all parsing, the
 * required fields are checked in a fixed order and the first missing one ends the build with null.
 */
package com.valdanix.android.hxservices.epic.factories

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
import org.json.JSONObject

class MedicationFactory(var api: Api) {
    private val TAG = "MedicationFactory"

    /**
     * Returns null for missing required data. Wrongly typed values, or missing nested keys read
     * with `get*`, throw `JSONException` from org.json instead.
     */
    fun create(obj: JSONObject, serverCodeObject: JSONObject): HealthObject? {
        var medication: Medication?
        var warnings: ArrayList<Warning>? = null

        if (api.isVerbose()) {
            Log.d("verbose", TAG + " building medication")
            Log.d(TAG, "building medication")
        }

        var id: String? = null
        if ( obj.has("id") ) {
            id = obj.getString("id")
        }

        if (id == "TT0b8UH-jrGpWiA9k.er13Pec0CRXCUZp190WkOoWnKcB") {
            Log.d(TAG, "tewste")
        }

        // This is the only early structural exit. Every other missing key is either tolerated or
        // caught by the null checks near the end.
        if ( !serverCodeObject.has("decodedObject") ) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG, decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }

        var decodedObject = serverCodeObject.getJSONObject("decodedObject")
        // `warnings` stays null when the key is absent. If the array is present it becomes a list,
        // which is empty when the array is empty or when every entry lacks "text".
        if ( decodedObject.has("warnings") ) {
            warnings = ArrayList<Warning>()

            var warningsArray = decodedObject.getJSONArray("warnings")
            for (i in 0 until  warningsArray.length()) {
                var curr = warningsArray.getJSONObject(i)
                var warningCode: String? = null
                var warningText: String? = null
                var warningType: String? = null
                var lastUpdated: String? = null
                var translations: Translation? = null

                if ( curr.has("code") ) {
                    warningCode = curr.getString("code")
                }
                if ( curr.has("text") ) {
                    warningText = curr.getString("text")
                }
                if ( curr.has("type") ) {
                    warningType = curr.getString("type")
                }
                if ( curr.has("lastUpdated") ) {
                    lastUpdated = curr.getString("lastUpdated")
                }
                // Every key of the translations object is copied as a string. An empty object
                // leaves `translations` null rather than holding an empty `Translation`.
                if ( curr.has("translations") ) {
                    var translationsList: MutableMap<String, String> = HashMap()
                    var translationsObj = curr.getJSONObject("translations")
                    var iter:Iterator<String> = translationsObj.keys()

                    while( iter.hasNext() ) {
                        var key:String = iter.next()
                        var value:String = translationsObj.getString(key)
                        translationsList[key] = value
                    }

                    if ( translationsList.size > 0 ) {
                        translations = Translation(translationsList)
                    }
                }

                // A warning without "text" is skipped; one without "code" is still added.
                if ( warningText != null ) {
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " creating Warning from " + curr)
                        Log.d("verbose", " creating Warning from " + curr)
                    }
                    warnings.add(
                        Warning(
                            warningText!!,
                            warningCode,
                            warningType,
                            lastUpdated,
                            translations
                        )
                    )
                } else {
                    Log.d("verbose", "not adding warning, missing one of text, code" + curr)
                    Log.d(TAG, "not adding warning, missing one of text,code, " + curr)
                }
            }
        }

        var status: String? = null
        if ( obj.has("status") ) {
            status = obj.getString("status")
        }
        var resourceType: String? = null
        if ( obj.has("resourceType") ) {
            resourceType = obj.getString("resourceType")
        }
        // placeholder dates, replaced below when the resource carries its own
        var period: DatePeriod? = DatePeriod()

        period?.start = "1930-01-01"
        period?.end = "1930-01-01"
        // Start and end override the placeholder independently. With only "start" present, the
        // period becomes trimmed start to "1930-01-01".
        if ( obj.has("effectivePeriod") ) {
            var dateObj = obj.getJSONObject("effectivePeriod")
            var dateString: String? = null

            if ( dateObj.has("start") ) {
                var dateStr = dateObj.getString("start")
                dateString = dateStr.trimDateStr()
                period!!.start = dateString
            }

            if ( dateObj.has("end") ) {
                var dateStr = dateObj.getString("end")
                dateString = dateStr.trimDateStr()
                period!!.end = dateString
            }
        }

        // "dateWritten" is read after "effectivePeriod" and overwrites both ends, so it wins when
        // both are present. Because `period` always exists, a missing date never rejects a
        // medication.
        if ( obj.has("dateWritten") ) {
            var dateStr = obj.getString("dateWritten")
            var dateString = dateStr.trimDateStr()
            period?.start = dateString
            period?.end = dateString
        }
        // With no care service set, the id falls back to "Unknown", so it is never null when it
        // reaches the provider lookup and the constructors.
        var careServiceId: String = api.epicApi.careService?.let {
            it.id
        } ?: run {
            "Unknown"
        }

        var text: String? = null
        if ( decodedObject.has("text") ) {
            text = decodedObject.getString("text")
        }
        var shortText: String? = null
        if ( decodedObject.has("shortText") ) {
            shortText = decodedObject.getString("shortText")
        }

        var medlineLookup: MedlineLookup? = null
        if ( decodedObject.has("medlineLookup") ) {
            var medlineLookupObj = decodedObject.getJSONObject("medlineLookup")
            var medlineLookupType = medlineLookupObj.getString("type")
            var medlineLookupUrl = medlineLookupObj.getString("url")
            medlineLookup = MedlineLookup(medlineLookupType, medlineLookupUrl)
        }

        var deduplicationKey: String? = null
        if ( decodedObject.has("deduplicationKey") ) {
            deduplicationKey = decodedObject.getString("deduplicationKey")
        }

        var type: String? = null
        if ( serverCodeObject.has("type") ) {
            type = serverCodeObject.getString("type")
        }

        // `coding` is null only when the companion lacks "coding". Its inner code, system and
        // display may each stay null.
        var coding: Coding? = null
        if ( serverCodeObject.has("coding") ) {
            Log.d("verbose", "checking coding")
            var codingObj = serverCodeObject.getJSONObject("coding")

            var codingCode: String? = null
            if ( codingObj.has("code") ) {
                codingCode = codingObj.getString("code")
            }
            Log.d("verbose", "checking system")
            var codingSystem: String? = null
            if ( codingObj.has("system") ) {
                codingSystem = codingObj.getString("system")
            }
            Log.d("verbose", "checking display")
            var codingDisplay: String? = null
            if ( codingObj.has("display") ) {
                codingDisplay = codingObj.getString("display")
            }
            Log.d("verbose", "creating coding object")
            coding = Coding(codingSystem, codingCode, codingDisplay)
        }

        // get the provider
        var emrProvider = api.epicApi.getEmrProvider(obj, careServiceId)

        var organization: Organization? = null

        if ( obj.has("facility") ) {
            var facilityObj = obj.getJSONObject("facility")
            var sequence:Int? = null
            var roleCode:String? = null
            var roleDisplay:String? = null
            // This local `coding` shadows the outer one. The facility's coding therefore never
            // affects the medication coding that is checked and stored below.
            var coding:Coding? = null

            if ( facilityObj.has("sequence") ) {
                var sequenceStr = facilityObj.getString("sequence")
                // A non-numeric "sequence" makes `parseInt` throw `NumberFormatException`, which
                // aborts the whole build.
                sequence = Integer.parseInt(sequenceStr)
            }

            if ( facilityObj.has("roleCode") ) {
                // roleDisplay stays null when absent. Both values are overwritten if a facility
                // coding with a system is present.
                roleDisplay = if ( facilityObj.has("roleDisplay") ) facilityObj.getString("roleDisplay") else null
                roleCode = facilityObj.getString("roleCode")
            }

            // Inside the facility, an organization is made only when its coding has a "system",
            // and the resulting code and display are both non-null. Once a system is present, the
            // top-level roleCode and roleDisplay are overwritten by the coding's values, even with
            // null. For example, coding `{system, display}` without "code" yields a null roleCode,
            // a null roleDisplay and no organization.
            coding = Coding()
            if ( facilityObj.has("coding") ) {
                var facilityCodingObj = facilityObj.getJSONObject("coding")
                if ( facilityCodingObj.has("system") ) {
                    coding.system = facilityCodingObj.getString("system")
                    if ( facilityCodingObj.has("code") ) {
                        coding.code = facilityCodingObj.getString("code")
                    }
                    if ( facilityCodingObj.has("display") ) {
                        coding.display = facilityCodingObj.getString("display")
                    }
                    roleCode = coding.code
                    // `roleDisplay` takes the coding's display only when `roleCode` is non-null.
                    // Otherwise it becomes null.
                    roleDisplay = roleCode?.let {
                        coding.display
                    }

                    if (roleCode != null && roleDisplay != null) {
                        organization = Organization(
                            OutputModelConstants.organization, roleDisplay,
                            null, null, null, null,
                            null, null, null, null,
                            null, null, careServiceId!!,
                            roleCode
                        )
                    }
                }
            }
        }

        // do dosage
        var dosageInstructions = api.epicApi.getEmrDosageIntructions(obj)
        // When the dosage-instruction lookup returns null, plain dosage is tried next. Its result
        // may still be null, and it is passed on unchanged.
        if ( dosageInstructions == null ) {
            dosageInstructions = api.epicApi.getEmrDosage(obj)
        }

        if ( api.isVerbose() ) {
            Log.d("verbose", "$TAG creating medication from" + obj)
            Log.d(TAG, "creating medication from" + obj)
        }
        // The checks run in this order: id, text, shortText, coding, type, status,
        // deduplicationKey, resourceType. Period, provider, organization, warnings, dosage and the
        // Medline lookup may be null, or hold defaults, without rejecting the medication.
        if ( id == null ) {
            if ( api.isVerbose() ) {
                Log.d("verbose", "$TAG id is null" )
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if ( text == null ) {
            if ( api.isVerbose() ) {
                Log.d("verbose", "$TAG text is null" )
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if ( shortText == null ) {
            if ( api.isVerbose() ) {
                Log.d("verbose", "$TAG shortText is null" )
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }

        Log.d("verbose", "checking coding")
        if ( coding == null ) {
            if ( api.isVerbose() ) {
                Log.d("verbose", "$TAG the coding is null" )
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if ( type == null ) {
            if ( api.isVerbose() ) {
                Log.d("verbose", "$TAG type is null" )
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if ( status == null ) {
            if ( api.isVerbose() ) {
                Log.d("verbose", "$TAG status is null" )
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if ( deduplicationKey == null ) {
            if ( api.isVerbose() ) {
                Log.d("verbose", "$TAG deduplicationKey is null" )
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }
        if ( resourceType == null ) {
            if ( api.isVerbose() ) {
                Log.d("verbose", "$TAG resourceType is null" )
                Log.d(TAG, "creating medication from" + obj)
            }
            return null
        }

        // The arguments are positional, with `careServiceId` second and `type` near the end.
        // Reordering them would silently misassign same-typed strings.
        medication = Medication(
            id!!, careServiceId!!, text!!,
            resourceType!!, shortText!!, status!!, dosageInstructions, period!!,
            emrProvider, organization, coding!!, warnings, deduplicationKey!!,
            type, medlineLookup
        )

        if ( api.isVerbose() ) {
            Log.d("verbose", "$TAG create() created medication!" )
            Log.d(TAG, " create() created medication!")
        }

        if ( api.isVerbose() ) {
            Log.d("verbose", "created condition")
            Log.d(TAG, "created condition")
        }
        return medication
    }
}
