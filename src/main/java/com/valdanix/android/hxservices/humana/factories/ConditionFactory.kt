/*
 * Turns one condition record into a Condition health object by merging three JSON inputs.
 * resourceJson supplies the statuses, dates and provider npi; serverObject supplies the id, type
 * and coding; and its nested decodedObject supplies the text, short text, deduplication key,
 * warnings and Medline lookup. The provider first comes from the Epic API's EMR lookup and is
 * replaced when ProviderFactory resolves one from the npi. The period is taken from the onset
 * date, else the recorded date, else the billable period, else the beginning-of-time constant.
 * Missing required fields make create return null, while JSONException from required reads
 * propagates to the caller.
 */
package com.valdanix.android.hxservices.humana.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.Condition
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Translation
import com.valdanix.android.hxservices.public_models.common.Warning
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.trimDateStr
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no per-record state in fields, so one instance can build any number of conditions through
 * the shared Api.
 */
class ConditionFactory(var api: Api) {
	private val TAG= "ConditionFactory"

    /**
     * Reads fields in a fixed order, picks the period, then returns null unless every required
     * field was found.
     */
    fun create(resourceJson: JSONObject,serverObject: JSONObject,
               responseJsonObj: JSONObject): HealthObject? {
        // throws when the response carries no resolved providers
        responseJsonObj.getJSONObject("resolved_providers")

        if (api.isVerbose()){
            Log.d("verbose",TAG+" building condition create(resourceJson: JSONObject, parsedObject: JSONObject, serverObject: JSONObject)")
            Log.d(TAG,"building condition")
        }
        // The id comes from serverObject here, not from resourceJson.
        var id: String? = if (serverObject.has(OutputModelConstants.id)) serverObject.getString(OutputModelConstants.id) else null
        // decodedObject is required: getJSONObject throws when serverObject lacks it.
        var decodedObject: JSONObject = serverObject.getJSONObject("decodedObject")
        var text: String? = if (decodedObject.has("text")) decodedObject.getString("text") else null
        // Stays null when decodedObject has no warnings key, but becomes a list, possibly empty,
        // as soon as the key exists, even if no entry has text.
        var warningsList: ArrayList<Warning>? = null
        if (decodedObject.has("warnings")) {
            warningsList = ArrayList<Warning>()
            val warnings: JSONArray = decodedObject.getJSONArray("warnings")
            // mx is the last index, so three warnings give mx = 2 and i runs 0, 1, 2, while an
            // empty array gives mx = -1 and the loop body is skipped.
            var i: Int = 0; val mx = warnings.length() -1
            if (mx >= 0) {
                do {
                    val warning: JSONObject = warnings.getJSONObject(i)
                    val code = if (warning.has("code")) warning.getString("code") else null
                    val text = if (warning.has("text")) warning.getString("text") else null
                    val type = if (warning.has("type")) warning.getString("type") else null
                    val lastUpdated = if (warning.has("lastUpdated")) warning.getString("lastUpdated") else null
                    var translation: Translation? = null
                    if (warning.has("translations")) {
                        val transObj = warning.getJSONObject("translations")
                        // Each key of the translations object becomes a map entry read with
                        // getString. An empty object leaves translation null rather than wrapping
                        // an empty map.
                        val translations: HashMap<String, String> = HashMap()
                        val keys = transObj.keys()
                        while(keys.hasNext()) {
                            val lang = keys.next() as String
                            translations.put(lang, transObj.getString(lang))
                        }
                        if (translations.size > 0) {
                            translation = Translation(translations)
                        }
                    }
                    // every warning that has text is added, with or without a code
                    if (text != null) {
                        if (api.isVerbose()) {
                            Log.d("verbose",TAG+" creating Warning from ${warning}")
                            Log.d("verbose", " creating Warning from ${warning}")
                        }
                        warningsList.add(Warning(text!!, code, type, lastUpdated, translation))
                    } else {
                        // Unlike the verbose logging above, this skip is logged whether or not
                        // verbose mode is on.
                        Log.d("verbose","not adding warning, missing one of text, code${warning}")
                        Log.d(TAG,"not adding warning, missing one of text,code, ${warning}")
                    }
                    i++
                } while (i <= mx)
            }
        }
        var clinicalStatus:String?=null;var verificationStatus:String?=null
        var resourceType:String? =null
        var shortText:String? = null
        var deduplicationKey:String? = null
        var coding:Coding?=null;var type:String?=null
        var billablePeriod:JSONObject? =null
        var emrProvider:Provider?=null

        if (resourceJson.has("clinicalStatus"))
            // When both keys are present, clinicalStatus is read first and then overwritten below.
            clinicalStatus=resourceJson.getString("clinicalStatus")
        // "status" takes precedence over "clinicalStatus"
        if (resourceJson.has("status"))
            clinicalStatus=resourceJson.getString("status")

        if (resourceJson.has("verificationStatus"))
            verificationStatus=resourceJson.getString("verificationStatus")
        if (resourceJson.has("resourceType"))
            resourceType=resourceJson.getString("resourceType")
        if (serverObject.has("type"))
            type=serverObject.getString("type")
        // The care service comes from the health partners API here.
        var careService: CareService? = api.getHealthPartnersApi().getCareService()
        // sourceId ends up as either the care service id or "Unknown", so the null check
        // before construction never rejects on it.
        var sourceId =""
        if (careService != null) {
            sourceId = careService.id
        } else
            { sourceId = "Unknown"
        }

        if (decodedObject.has("shortText"))
            shortText=decodedObject.getString("shortText")
        if (decodedObject.has("deduplicationKey"))
            deduplicationKey=decodedObject.getString("deduplicationKey")

        if (serverObject.has("coding")) {
            val coding2=serverObject.getJSONObject("coding")
            val code = if (coding2.has("code")) coding2.getString("code") else null
            val system = if (coding2.has("system")) coding2.getString("system") else null
            val display = if (coding2.has("display")) coding2.getString("display") else null
            coding=Coding(system, code, display)
        }

        // Needs sourceId already settled, because it is passed into the EMR provider lookup.
        emrProvider= api.getEpicApi().getEmrProvider(resourceJson,sourceId)

        // a provider resolved by npi replaces the emr provider
        if (resourceJson.has("provider_npi")) {
            val pFactory = ProviderFactory(api)
            val provResult = pFactory.create(resourceJson,responseJsonObj)
            if (provResult!=null)
                // The cast throws ClassCastException if ProviderFactory returns a HealthObject
                // that is not a Provider.
                emrProvider=provResult as Provider
        }

        var dateRecorded: String? =null
        if (resourceJson.has("dateRecorded")) {
            // Kept exactly as received, whereas onsetDateTime below goes through trimDateStr.
            val dateRawStr: String = resourceJson.getString("dateRecorded")
                dateRecorded = dateRawStr
            if (api.isVerbose()) {
                Log.d("verbose","found dateRecorded") ;
                Log.d(TAG,"found dateRecorded") ;
            }
        }
        var onsetDate: String? = null
        if (resourceJson.has("onsetDateTime")) {
            val onsetDateStr: String = resourceJson.getString("onsetDateTime")
            onsetDate = onsetDateStr.trimDateStr()
            if (api.isVerbose()) {
                Log.d("verbose","found onsetDateTime using as onsetDate") ;
                Log.d(TAG,"found onsetDateTime using as onsetDate") ;
            }
        }
        var period: DatePeriod? =null

        // With both onsetDateTime and dateRecorded present, only the trimmed onset is used, as
        // both start and end, so the period covers a single point.
        if (onsetDate!=null) {
            period= DatePeriod()
            period.start = onsetDate
            period.end= onsetDate
        }
        else
        {
            if ( dateRecorded!=null) {
                period= DatePeriod()
                period.start = dateRecorded
                period.end= dateRecorded
            }
            else
            if ( resourceJson.has(OutputModelConstants.billablePeriod)) {
                billablePeriod = resourceJson.getJSONObject(OutputModelConstants.billablePeriod)
                period= DatePeriod()
                // Both ends start at the beginning-of-time constant, so a billablePeriod with only
                // a start keeps that constant as its end.
                period.start = CommonConstants.beginningOfTime
                period.end= CommonConstants.beginningOfTime
                if (billablePeriod.has(OutputModelConstants.start))
                    period.start = billablePeriod.getString(OutputModelConstants.start)
                if ( billablePeriod.has(OutputModelConstants.end))
                    period.end = billablePeriod.getString(OutputModelConstants.end)
            }
            else
            {   // no date given, fall back to the beginning of time
                period = DatePeriod()
                period.start = CommonConstants.beginningOfTime
                period.end= CommonConstants.beginningOfTime
            }
        }
        var medlineLookup: MedlineLookup? = null
        if ( decodedObject.has("medlineLookup")) {
            // Once the key is present, type and url are both required: getString throws if either
            // is missing.
            val lookupJson=decodedObject.getJSONObject("medlineLookup")
            val type = lookupJson.getString("type")
            val url = lookupJson.getString("url")
            medlineLookup = MedlineLookup(type, url)
        }
        // Checks only the required fields. Statuses, dateRecorded, onsetDate, provider, warnings
        // and the Medline lookup may be null, and period is always set by this point.
        if (id==null || resourceType==null || coding==null || type==null || sourceId==null || text==null || shortText==null || deduplicationKey==null)
        {
            Log.d("verbose","$TAG error creating Condition instance\n one of id,resourceType,dateRecorded,coding\ntype,sourceid, text,shortText,deduplicationKey was null ");
            Log.d(TAG,"error creating Condition instance\n one of id,resourceType,dateRecorded,coding\ntype,sourceid, text,shortText,deduplicationKey was null");
            return null
        }

        // The fields are passed positionally, so their order must match the Condition constructor.
        var condition = Condition(id,sourceId,clinicalStatus,
            verificationStatus,
            resourceType, dateRecorded, onsetDate,
             period,  emrProvider, null,
            coding,  type, text,
            shortText, deduplicationKey, warningsList, medlineLookup)

        if (api.isVerbose()) {
            Log.d("verbose","created condition");
            Log.d(TAG,"created condition");
        }
        return condition
    }
}
