/*
 * Builds an Immunization health object from a resource JSON and its server envelope, or returns
 * null when a required field is missing. create reads these parts of the input: the id,
 * resourceType, status, "occurrenceString" date and facility NPI from obj; the type and coding
 * from serverObject; and the text, shortText, deduplicationKey, a_code and medline lookup from
 * serverObject's "decodedObject". No provider is resolved; only an optional organization is
 * matched from providerList. A missing care service does not stop the build, and the source ID
 * then becomes "Unknown". Required fields are checked one by one, each with an early return.
 */
package com.valdanix.android.hxservices.unitedhealthcare.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.ibb.api.OrganizationFactory
import com.valdanix.ibb.database.NpiProvider
import org.json.JSONObject

/**
 * api supplies the verbose flag and the care service used for the source ID and the organization.
 */
class ImmunizationBuilder(
    var api: Api
) {
    private val TAG = "ImmunizationBuilder"

    /**
     * Required: id, text, shortText, coding, type, dateCompleted, status, deduplicationKey and
     * resourceType. Optional: organization, lookup and aCode.
     */
    fun create(
        obj: JSONObject,
        serverObject: JSONObject,
        providerList: List<NpiProvider>
    ): HealthObject? {
        if (api.isVerbose)
        {
            Log.d("verbose",
                "building immunization")
            Log.d(TAG, "building immunization")
        }

        val id = if (obj.has("id")) {
            obj.getString("id")
        } else null

        // serverObject must contain "decodedObject", or getJSONObject throws JSONException.
        val decodedObject = serverObject.getJSONObject("decodedObject")

        val resourceType = if (obj.has("resourceType")) {
            obj.getString("resourceType")
        } else null

        val status = if (obj.has("status")) {
            obj.getString("status")
        } else null

        var dateCompleted: DatePeriod? = null

        // dateCompleted exists only when "occurrenceString" is present, and then its start and end
        // hold the same trimmed date.
        if (obj.has("occurrenceString")) {
            val aString = obj.getString("occurrenceString")
            val formattedDate = aString.trimDateStr()
            if (api.isVerbose) {
                Log.d("verbose", "found date")
                Log.d(TAG, "found date")
            }


            dateCompleted = DatePeriod()
            dateCompleted.start = formattedDate
            dateCompleted.end = formattedDate
        }
        // Inside this block, obj refers to the "medlineLookup" object rather than the parameter. A
        // missing "type" or "url" throws JSONException.
        val lookup = if (decodedObject.has("medlineLookup")) {
            val obj = decodedObject.getJSONObject("medlineLookup")
            val type = obj.getString("type")
            val url = obj.getString("url")
            MedlineLookup(type, url)
        } else null

        // aCode is optional and is passed to Immunization even when null.
        val aCode = if (decodedObject.has("a_code")) {
            decodedObject.getString("a_code")
        } else null

        val type = if (serverObject.has("type")) {
            serverObject.getString("type")
        } else null

        var sourceID: String? = ""
        val careService =api. unitedHealthcareApi.careService

        // sourceID is never null after this, since a missing care service gives "Unknown", which
        // is why it is not among the checks below.
        sourceID = if (careService!= null) {
            careService.id
        } else {
            "Unknown"
        }


        var text: String? = null
        if (decodedObject.has("text"))
            text = decodedObject.getString("text")

        var shortText: String? = null
        if (decodedObject.has("shortText"))
            shortText = decodedObject.getString("shortText")

        var deduplicationKey: String? = null
        if (decodedObject.has("deduplicationKey"))
            deduplicationKey = decodedObject.getString("deduplicationKey")

        var coding: com.valdanix.android.hxservices.public_models.fhirr2.Coding? = null
        // Any "coding" object yields a Coding, even one with no code, system or display, so the
        // coding check below passes for it.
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

            coding =
                com.valdanix.android.hxservices.public_models.fhirr2.Coding(
                    system,
                    code,
                    display
                )
        }


        // The matched organization stays null when the NPI is missing or unmatched, and that is
        // allowed.
        var organization: Organization? = null

        if (api.isVerbose) {
            Log.d(
                "verbose", "provider is null " + obj
            )
            Log.d(TAG, "provider is null $obj")

        }

        val facilityNpi = if (obj.has("facility_npi")) {
            obj.optString("facility_npi")
        } else null

        if (facilityNpi != null) {
            // careService is read once above and may be null here. In that case, even a matching
            // facility NPI leaves organization null.
            organization = if (careService != null && providerList.contains(NpiProvider(facilityNpi))) {
                val found = providerList[providerList.indexOf(NpiProvider(facilityNpi))]
                // A matched facility NPI is built into an organization only when a care
                // service is set; otherwise organization stays null.
                OrganizationFactory().create(
                    found,
                    careService
                )
            } else {
                null
            }
        }


        // The first failing check decides the result, and only its message is logged, and only
        // when verbose. For example, a resource missing both id and text logs only the id failure.
        if (id ==null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG id is null"
                )
                Log.d(TAG, "provider is null from" + obj + "")
            }
            return null
        }

        if (text ==null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG text is null"
                )
                Log.d(TAG, "provider is null $obj")
            }
            return null
        }

        if (shortText ==null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG shortText is null"
                )
                Log.d(TAG, "provider is null $obj")
            }
            return null
        }


        // This line is logged even when api.isVerbose is off.
        Log.d("verbose", "checking coding")
        if (coding==null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG the coding is null"
                )
                Log.d(TAG, "provider is null $obj")
            }
            return null
        }

        if (type ==null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG type is null"
                )
                Log.d(TAG, "provider is null $obj")
            }
            return null
        }

        if (dateCompleted ==null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG period is null"
                )
                Log.d(TAG, "provider is null $obj")
            }
            return null
        }

        if (status ==null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG status is null"
                )
                Log.d(TAG, "provider is null $obj")
            }
            return null
        }

        if (deduplicationKey ==null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG deduplicationKey is null"
                )
                Log.d(TAG, "provider is null $obj")
            }
            return null
        }

        if (resourceType == null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG resourceType is null"
                )
                Log.d(TAG, "provider is null $obj")
            }
            return null
        }



            // The early returns above let Kotlin smart-cast each required local to non-null here.
            // The arguments are positional, with null placed between resourceType and
            // organization.
            val immunization =Immunization(
                id,
                type,
                status,
                sourceID,
                text,
                dateCompleted ,
                shortText,
                resourceType,
                null,
                organization,
                coding,
                deduplicationKey,
                lookup,
                aCode
            )

            if (api.isVerbose) {
                Log.d("verbose", "created immunization")
                Log.d(TAG, "created immunization")
            }
            return immunization

    }
}
