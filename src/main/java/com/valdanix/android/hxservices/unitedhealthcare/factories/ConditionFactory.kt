/*
 * Builds a Condition health object from one resource JSON and its server envelope, or returns null
 * when a required piece is missing. create reads these parts of the input: the id, status, NPIs
 * and "created" date from resourceJson; the type and coding from serverObject; and the text,
 * shortText, deduplicationKey, warnings and medline lookup from serverObject's "decodedObject".
 * The provider and organization are found by matching NPIs against providerList. The care service
 * held by api.unitedHealthcareApi supplies the source ID and must be set before any Condition is
 * built. Most logging runs only when api.isVerbose is set.
 */
package com.valdanix.android.hxservices.unitedhealthcare.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.ibb.api.OrganizationFactory
import com.valdanix.ibb.database.NpiProvider
import org.json.JSONObject

/**
 * api supplies the verbose flag and the care service, and is passed on to ProviderFactory.
 */
class ConditionFactory(var api: Api) {
    private val TAG = "ConditionFactory"


    /**
     * Returns a Condition only when id, provider, period, type, formattedDate, coding,
     * messageType, sourceID, text, shortText and deduplicationKey are all non-null. status, org,
     * warningsList and lookup may be null.
     */
    fun create(
        resourceJson: JSONObject,
        serverObject: JSONObject,
        providerList: List<NpiProvider>
    ): HealthObject? {
        if (api.isVerbose)
        {
            Log.d(
                "verbose",
                "$TAG building condition " +
                        "create(resourceJson: JSONObject, parsedObject: JSONObject, serverObject: JSONObject)"
            )
            Log.d(TAG, "building condition")
        }


        val id = if (resourceJson.has(OutputModelConstants.id)) {
            resourceJson.getString(OutputModelConstants.id)
        } else null

        if (id == "") {

        }

        // serverObject must carry a "decodedObject" object, or getJSONObject throws JSONException
        // and no null is returned.
        val parsedObject = serverObject.getJSONObject("decodedObject")


        // warningsList is null when "warnings" is absent, and an empty list when the array is
        // present but empty or every entry lacks text.
        val warningsList = if (parsedObject.has("warnings")) {
            val elements = ArrayList<Warning>()
            val warningsArray = parsedObject.getJSONArray("warnings")

            // For an empty array this is 0..-1, an empty range, so the loop body never runs.
            for (i in 0..(warningsArray.length() - 1)) {
                val obj = warningsArray.getJSONObject(i)

                val code = if (obj.has("code")) {
                    obj.getString("code")
                } else null

                val text = if (obj.has("text")) {
                    obj.getString("text")
                } else null

                val type = if (obj.has("type")) {
                    obj.getString("type")
                } else null

                val lastUpdated = if (obj.has("lastUpdated")) {
                    obj.getString("lastUpdated")
                } else null

                // Every key of "translations" is copied as a string. An empty translations object
                // gives null rather than an empty Translation.
                val translation = if (obj.has("translations")) {
                    val tObj = obj.getJSONObject("translations")
                    val map = hashMapOf<String, String>()

                    for (key in tObj.keys()) {
                        map.put(key, tObj.getString(key))
                    }
                    if (map.size > 0)
                        Translation(map)
                    else null
                } else null

                // Text is always required; a warning without a code is still added.
                if (text != null) {
                    if (api.isVerbose) {
                        Log.d(
                            "verbose",
                            "$TAG creating Warning from $obj"
                        )
                        Log.d("verbose", " creating Warning from $obj")
                    }

                    elements.add(Warning(text!!, code, type, lastUpdated, translation))
                } else {
                    // Skipped warnings are logged even when api.isVerbose is off.
                    Log.d(
                        "verbose",
                        "not adding warning, missing one of text, code" + obj
                    )
                    Log.d(TAG, "not adding warning, missing one of text,code, $obj")
                }
            }
            elements
        } else {
            null
        }


        val status = if (resourceJson.has("status")) {
            resourceJson.getString("status")
        } else null


        val type = if (serverObject.has("type")) {
            serverObject.getString("type")
        } else null

        val messageType = if (serverObject.has("type")) {
            serverObject.getString("type")
        } else null


        // Falls back to "Unknown" when no care service is set. However, the care service check
        // further down returns null in that case, so the fallback never reaches a Condition.
        var sourceID: String? = ""
        val careService = api.unitedHealthcareApi.careService
        sourceID = if (careService != null) {
            careService.id
        } else {
            "Unknown"
        }


        var text: String? = null
        if (parsedObject.has("text"))
            text = parsedObject.getString("text")

        var shortText: String? = null
        if (parsedObject.has("shortText"))
            shortText = parsedObject.getString("shortText")

        var deduplicationKey: String? = null
        if (parsedObject.has("deduplicationKey"))
            deduplicationKey = parsedObject.getString("deduplicationKey")

        // A present "coding" object always yields a Coding, even if code, system and display are
        // all absent, so it passes the null check below.
        var coding: Coding? = null
        if (serverObject.has("coding")) {
            val codingObject = serverObject.getJSONObject("coding")
            val code = if (codingObject.has("code")) {
                codingObject.getString("code")
            } else null

            val system = if (codingObject.has("system")) {
                codingObject.getString("system")
            } else null

            val display = if (codingObject.has("display")) {
                codingObject.getString("display")
            } else null

            coding = Coding(system, code, display)
        }


        // With no care service, create stops here, before any NPI lookup, because both factories
        // below need it.
        val careServiceChecked = api.unitedHealthcareApi.careService
        if (careServiceChecked == null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG careService is empty"
                )
                Log.d("verbose", " care service is empty")
            }
            return null
        }

        // The facility NPI match depends on how a fresh NpiProvider(org_npi) compares equal to
        // list entries. indexOf picks the first equal entry.
        val org_npi = if (resourceJson.has("facility_npi")) resourceJson.optString("facility_npi") else null
        var org: Organization? = null
        if (org_npi != null)
            // org is optional: a missing or unmatched facility NPI leaves it null without failing
            // the build.
            org =
                if (providerList.contains(NpiProvider(org_npi))) {
                    OrganizationFactory().create(
                        providerList[providerList.indexOf(NpiProvider(org_npi))],
                        careServiceChecked
                    )
                } else {
                    null
                }

        // Unlike org, provider is required, so a missing or unmatched "provider_npi" makes create
        // return null. The match uses the same equality rule as the facility lookup.
        val npi = if (resourceJson.has("provider_npi")) resourceJson.optString("provider_npi") else null
        val provider = if (npi != null && providerList.contains(NpiProvider(npi))) {
            val found = providerList[providerList.indexOf(NpiProvider(npi))]
            com.valdanix.android.hxservices.humana.factories.ProviderFactory(api).create(found, careServiceChecked)
        } else {
            null
        }

        // The raw "created" value goes through trimDateStr, and the result is used both as the
        // recorded date and as the period bounds.
        val dateAsString =
            if (resourceJson.has("created")) resourceJson.getString("created") else null
        var formattedDate: String? = null
        if (dateAsString != null) {

            formattedDate = dateAsString.trimDateStr()
            if (api.isVerbose) {
                Log.d("verbose", "found dateRecorded")
                Log.d(TAG, "found dateRecorded")
            }
        }

        // period is non-null exactly when formattedDate is, with start and end set to the same
        // value, so a single date becomes a one-point period.
        var period: DatePeriod? = null
        if (formattedDate != null) {
            period = DatePeriod()
            period.start = formattedDate
            period.end = formattedDate
        }


        // Inside "medlineLookup", both "type" and "url" must exist; a missing one throws
        // JSONException from getString instead of giving null.
        val lookup = if (parsedObject.has("medlineLookup")) {
            val obj = parsedObject.getJSONObject("medlineLookup")
            val type = obj.getString("type")
            val url = obj.getString("url")
            MedlineLookup(type, url)
        } else null


        // Only the listed values are checked. status, org, warningsList and lookup pass through
        // even when null.
        return if (null != id && null != provider && null != period && null != type && null != formattedDate && null != coding && null != messageType && null != sourceID && null != text && null != shortText && null != deduplicationKey) {


            // The arguments are positional: status is passed for two parameters and formattedDate
            // for two more, so their order must match Condition's constructor.
            val condition = Condition(
                id,
                sourceID,
                status,
                status,
                messageType,
                formattedDate,
                formattedDate,
                period,
                provider,
                org,
                coding,
                type,
                text,
                shortText,
                deduplicationKey,
                warningsList,
                lookup
            )

            if (api.isVerbose) {
                Log.d("verbose", "created condition")
                Log.d(TAG, "created condition")
            }
            condition
        } else {
            // This failure log is written regardless of api.isVerbose and does not say which of
            // the required values was null.
            Log.d(
                "verbose",
                "$TAG error creating Condition instance\n one of " +
                        "id,resou" +
                        "rceType,dateRecorded,coding\ntype,sourceid," +
                        " text,shortText,deduplicationKey was null "
            )

            Log.d(
                TAG,
                "error creating Condition instance\n one of id,resourceType,dateRecorded,coding\ntype,sourceid, text,shortText,deduplicationKey was null"
            )
            null
        }
    }


}
