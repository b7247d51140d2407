/*
 * Builds an Immunization health object from the record JSON (obj), the server object with its
 * decodedObject, and the whole response. Unlike ConditionFactory, the provider is resolved only by
 * looking up the record's provider_npi in resolved_providers and passing that entry to
 * ProviderFactory. The period comes only from occurrenceDateTime, so a record without it ends in
 * null. create returns null for records whose type is not immunization and for any missing
 * required field. The required fields are checked one at a time, so the verbose log names the
 * first one that is missing.
 */
package com.valdanix.android.hxservices.humana.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.trimDateStr
import org.json.JSONObject

/**
 * Keeps no state besides the Api, so a single instance can serve many records.
 */
class ImmunizationFactory(var api: Api) {

    private val TAG = "ImmunizationFactory"

    /**
     * Uses obj for the id, status, dates, provider and facility, and serverObject with its
     * decodedObject for the type, coding and texts. responseJsonObj must hold both codes and
     * resolved_providers.
     */
    fun create(obj: JSONObject, serverObject: JSONObject,
                         responseJsonObj: JSONObject): HealthObject? {
        // throws when the response carries no codes
        responseJsonObj.getJSONObject("codes")
        // Required: getJSONObject throws when resolved_providers is absent, before any record
        // field is read.
        val providers: JSONObject = responseJsonObj.getJSONObject("resolved_providers")

        if (api.isVerbose()) {
            Log.d("verbose","building immunization");
            Log.d(TAG,"building immunization");
        }
        var id: String? = null
        var shortText: String? = null
        var text: String? = null
        var deduplicationKey: String? = null
        var coding: Coding? = null
        var sourceId = ""
        var provider: Provider? = null
        var dateStr: String?  = null
        var period: DatePeriod? = null
        var status: String? = null
        var resourceType: String? = null
        var type: String? = null

        // Unlike ConditionFactory, the id is read from the record itself.
        if (obj.has("id"))
            id = obj.getString("id")
        val decodedObject: JSONObject = serverObject.getJSONObject("decodedObject")

        if (obj.has("status"))
            status =obj.getString("status")
        if (obj.has("resourceType"))
            resourceType =obj.getString("resourceType")
        if (obj.has("occurrenceDateTime") ) {
            dateStr=obj.getString("occurrenceDateTime").trimDateStr()
            if (api.isVerbose()) {
                Log.d("verbose","found date")
                Log.d(TAG,"found date")
            }
            // A single occurrence gives a period whose start and end are the same trimmed string.
            period= DatePeriod()
            period.start = dateStr
            period.end= dateStr
        }
        var medlineLookup: MedlineLookup? = null
        if ( decodedObject.has("medlineLookup")) {
            // Once medlineLookup is present, type and url are both required, so a malformed lookup
            // throws even for records that the type check below rejects.
            val lookupJson=decodedObject.getJSONObject("medlineLookup")
            val type = lookupJson.getString("type")
            val url = lookupJson.getString("url")
            medlineLookup = MedlineLookup(type, url)
        }

        if (serverObject.has("type"))
            type=serverObject.getString("type")
        // A missing type stays null, which also differs from the immunization string, so such
        // records return null here.
        if (type!="immunization") return null
        // read but not used for filtering
        if (obj.has("wasNotGiven")){
            // getBoolean still throws JSONException when the value is neither a boolean nor the
            // strings true or false, so a malformed flag aborts create.
            obj.getBoolean("wasNotGiven")
        }
        if (obj.has("reported")){
            obj.getBoolean("reported")
        }

        // Uses the care service from humanaApi, falling back to the Unknown id when there is none.
        var careService = api.humanaApi.getCareService()
        if ( careService!= null)
            sourceId= careService.id
        else
            sourceId="Unknown"

        if (decodedObject.has("text"))
            text= decodedObject.getString("text")
        if (decodedObject.has("shortText"))
            shortText= decodedObject.getString("shortText")
        if (decodedObject.has("deduplicationKey"))
            deduplicationKey= decodedObject.getString("deduplicationKey")
        if (serverObject.has("coding")) {
            val coding2=serverObject.getJSONObject("coding")
            val code = if (coding2.has("code")) coding2.getString("code") else null
            val system = if (coding2.has("system")) coding2.getString("system") else null
            val display = if (coding2.has("display")) coding2.getString("display") else null
            coding=Coding(system, code, display)
        }
        // provider is looked up by npi in the resolved providers
        if (obj.has("provider_npi")) {
            val providerNpi: String = obj.getString("provider_npi")
            // An npi with no entry in resolved_providers leaves provider null, and the
            // immunization is still built without one.
            if (providers.has(providerNpi)) {
                val providerObject = providers.getJSONObject(providerNpi)
                val pFactory = ProviderFactory(api)
                provider = pFactory.create(providerObject)
            }
        }
        if (obj.has("facility"))
        {
            var facilityObject = obj.getJSONObject("facility")
            // The sequence must parse as an Int: toInt throws NumberFormatException for a
            // non-numeric string, even though the result is discarded.
            if (facilityObject.has("sequence"))
                facilityObject.getString("sequence").toInt()
            if (facilityObject.has("roleCode")) {
                // A facility with roleCode may lack roleDisplay.
                facilityObject.optString("roleDisplay")
                facilityObject.getString("roleCode")
            }

            // The code and display are read only when the coding has a system, so a coding without
            // one leaves coding2 empty.
            var coding2:Coding= Coding()
            if (facilityObject.has("coding")) {
                val codingJson = facilityObject.getJSONObject("coding")
                if (codingJson.has("system")) {
                    coding2.system = codingJson.getString("system")
                    if (codingJson.has("code"))
                        coding2.code = codingJson.getString("code")
                    if (codingJson.has("display"))
                        coding2.display = codingJson.getString("display")

                    // the facility organization is built but not attached to the immunization
                    val code = coding2.code
                    if (code != null) {
                        val display = coding2.display
                        if (display != null)
                            Organization(OutputModelConstants.organization, display,
                                null, null, null,null,  null,  null,
                                null, null, null,  null,  sourceId,
                                code)
                    }
                }
            }

        }
        if (api.isVerbose()) {
            Log.d("verbose","creating immunization from${obj}");
            Log.d(TAG,"creating immunization from${obj}");
        }

        // The checks run in a fixed order (id, text, shortText, coding, type, period, status,
        // deduplicationKey, resourceType), and the first null returns. The provider and Medline
        // lookup are optional.
        if (id== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG id is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }
        if (text== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG text is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }
        if (shortText== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG shortText is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }
        // Logged on every call that gets this far, regardless of verbose mode.
        Log.d("verbose","checking coding");
        if ( coding== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG the coding is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }

        if (type== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG type is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }
        if (period== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG period is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }
        if (status== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG status is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }
        if (deduplicationKey== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG deduplicationKey is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }
        if (resourceType== null) {
            if (api.isVerbose()) {
                Log.d("verbose", "$TAG resourceType is null");
                Log.d(TAG, "creating immunization from${obj}");
            }
            return null;
        }

        // The arguments are positional and must follow the Immunization constructor's order, with
        // status before sourceId and period before shortText.
        var immunization = Immunization(id, type, status,  sourceId, text, period, shortText,
             resourceType, provider, null, coding, deduplicationKey, medlineLookup)
        if (api.isVerbose()) {
            Log.d("verbose","created immunization");
            Log.d(TAG,"created immunization");
        }
        return immunization
    }

}
