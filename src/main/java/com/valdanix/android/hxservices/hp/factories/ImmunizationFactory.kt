/*
 * Builds an Immunization health object from a resource JSON that holds status, resource type and
 * billing or service periods, and a server code object that holds id, type, coding and a
 * decodedObject with display text. create() pulls out the shared fields and the period and
 * resolves a care-service id from the Medicare API. It then hands everything to buildImmunization,
 * which reads text and coding, looks up provider and organization through careTeamUtils with npis,
 * and runs the final null checks. A missing decodedObject or required field yields null instead of
 * an object.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.Immunization
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class ImmunizationFactory(var api: Api) {
    companion object {
        val TAG = "ImmunizationFactory"
    }
    /**
     * id comes from serverCodeObject, not resourceJson, while status and resourceType come from
     * resourceJson.
     */
    fun create(npis: JSONObject, resourceJson: JSONObject, serverCodeObject: JSONObject): HealthObject? {
        if(api.isVerbose){
            Log.d("verbose", "${TAG}building immunization")
            Log.d(TAG, "building immunization")
        }
        val id = if (serverCodeObject.has(OutputModelConstants.id)) serverCodeObject.getString(OutputModelConstants.id) else null
        if(api.isVerbose){
            Log.d(TAG, "--------------START------------------------------------")
            Log.d("verbose","${TAG}id=${id}")
            Log.d(TAG, "id=${id}")
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose","${TAG}resourceJson=${resourceJson}")
            Log.d(TAG, "resourceJson=${resourceJson}")
            Log.d(TAG, "--------------------------------------------------")
            Log.d("verbose","${TAG}serverCodeObject=${serverCodeObject}")
            Log.d(TAG, "serverCodeObject=${serverCodeObject}")
            Log.d(TAG, "--------------------------------------------------")
        }

        // decodedObject is the only input checked before parsing; it holds the text, shortText,
        // deduplicationKey and optional medlineLookup read in buildImmunization.
        if (!serverCodeObject.has("decodedObject")) {
            if(api.isVerbose) {
                Log.d("verbose", "$TAG, decodedObject missing in serverObject")
                Log.d(TAG, "create() decodedObject missing in serverObject")
            }
            return null
        }
        var decodedObject: JSONObject = serverCodeObject.getJSONObject("decodedObject")
        var status = if (resourceJson.has("status")) resourceJson.getString("status") else null
        var resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
        // period stays null when the resource has neither billablePeriod nor servicedPeriod, and a
        // null period makes buildImmunization return null.
        var period: DatePeriod? = null
        if (resourceJson.has("billablePeriod")) {
            val ip = resourceJson.getJSONObject("billablePeriod")
            period = DatePeriod()
            // These flags let a one-sided billablePeriod be mirrored: with only start present, end
            // is set equal to start; with only end present, start is set equal to end; with
            // neither, no end is set.
            var start = false
            var end = false
            if (ip.has("start")) {
                start = true
                period.start = ip.getString("start")
            }
            if (ip.has("end")) {
                end = true
                period.end = ip.getString("end")
            }
            if (!start && end) {
                period.start = period.end
            }
            if (!end && start) {
                period.end = period.start
            }
        }
        // When present, servicedPeriod replaces any billablePeriod result with a fresh DatePeriod
        // and does not mirror a missing end, so one given with only a start leaves end at
        // DatePeriod's default.
        if(resourceJson.has("servicedPeriod")){
            period = DatePeriod()
            val ip = resourceJson.getJSONObject("servicedPeriod")
            if (ip.has("start")) {
                period.start = ip.getString("start")
            }
            if (ip.has("end")) {
                period.end = ip.getString("end")
            }
            if(api.isVerbose){
                Log.d("verbose", "using servicedPeriod for period")
                Log.d(TAG, "servicePeriod for period")
            }
        }
        var type = if (serverCodeObject.has("type")) serverCodeObject.getString("type") else null

        // careService is read from the Medicare API at call time; when it is null, the
        // care-service id falls back to the literal "Unknown".
        val careService: CareService? = api.medicareApi.careService

        var careServiceId: String = "Unknown"
        if (careService != null) {
            careServiceId = careService.id
        }

        // Both branches pass the same values, since careServiceId already holds "Unknown" when
        // careService is null; the first uses named arguments and the second positional ones in
        // parameter order.
        val immunization: Immunization? = if(careService == null){
            buildImmunization(npis = npis, resourceJson = resourceJson, decodedObject = decodedObject,period= period,careServiceId = "Unknown",status = status,type = type,id = id,serverCodeObject = serverCodeObject, resourceType = resourceType)

        } else{
            buildImmunization(npis,resourceJson,decodedObject,period,id,status,resourceType,serverCodeObject,type,careServiceId)
        }
        return immunization
    }
    /**
     * Returns null unless id, resourceType, coding, period, status, type, text, shortText and
     * deduplicationKey are all present; provider, organization and the Medline lookup may be null.
     */
    private fun buildImmunization(npis: JSONObject, resourceJson: JSONObject, decodedObject: JSONObject,period: DatePeriod?, id: String?, status: String?, resourceType: String?, serverCodeObject: JSONObject, type: String?, careServiceId: String): Immunization?{
        val text = if (decodedObject.has("text")) decodedObject.getString("text") else null
        val shortText = if (decodedObject.has("shortText")) decodedObject.getString("shortText") else null
        val deduplicationKey = if (decodedObject.has("deduplicationKey")) decodedObject.getString("deduplicationKey") else null
        // A coding is created whenever the key exists, even if code, system and display are all
        // absent inside it, so an empty coding object still passes the null check.
        var coding: Coding? = null
        if (serverCodeObject.has("coding")) {
            val codingJSON = serverCodeObject.getJSONObject("coding")
            val code = if (codingJSON.has("code")) codingJSON.getString("code") else null
            val system = if (codingJSON.has("system")) codingJSON.getString("system") else null
            val display = if (codingJSON.has("display")) codingJSON.getString("display") else null

            coding = Coding(system, code,display)
        }
        // Provider and organization are resolved from npis and the resource using careServiceId,
        // which may be "Unknown"; if either is absent, creation still goes ahead.
        val provider: Provider? =api.medicareApi.careTeamUtils.getProvider(npis,resourceJson,careServiceId)
        val organization: Organization? = api.medicareApi.careTeamUtils.getOrganization(npis,resourceJson,careServiceId)
        var lookUp: MedlineLookup? = null
        // A present medlineLookup must contain both type and url, because getString throws
        // JSONException if either is missing, and that exception reaches the caller instead of a
        // null return.
        if(decodedObject.has("medlineLookup")){
            val medlineLookupJson = decodedObject.getJSONObject("medlineLookup")
            val type = medlineLookupJson.getString("type")
            val url = medlineLookupJson.getString("url")
            lookUp =  MedlineLookup(type,url)
        }
        // These per-field messages are logged whether or not verbose mode is on, naming each
        // missing field before the combined check rejects the record; period and status have no
        // message of their own.
        if (id == null) { Log.d("verbose","${TAG} error creating Condition instance id is null"); Log.d(TAG," error creating Condition instance id is null")}
        if (resourceType == null ) { Log.d("verbose","${TAG} error creating Condition instance resourceType is null"); Log.d(TAG," error creating Condition instance resourceType is null")}
        if (coding == null) { Log.d("verbose","${TAG} error creating Condition instance coding is null"); Log.d(TAG," error creating Condition instance coding is null")}
        if (type == null) { Log.d("verbose","${TAG} error creating Condition instance type is null"); Log.d(TAG," error creating Condition instance type is null")}
        if (text == null) { Log.d("verbose","${TAG} error creating Condition instance text is null"); Log.d(TAG," error creating Condition instance text is null")}
        if (shortText == null) { Log.d("verbose","${TAG} error creating Condition instance shortText is null"); Log.d(TAG," error creating Condition instance shortText is null")}
        if (deduplicationKey == null) { Log.d("verbose","${TAG} error creating Condition instance deduplicationKey is null"); Log.d(TAG," error creating Condition instance deduplicationKey is null")}
        if (id == null || resourceType == null || coding == null || period == null || status == null || type == null || careServiceId == null || text == null || shortText == null || deduplicationKey == null) {
            Log.d("verbose",
                "${TAG} error creating Immunization instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,period,status,deduplicationKey was null ")
            Log.d(
                TAG,
                "error creating Immunization instance\n one of id,resourceType,coding\ntype,sourceid, text,shortText,period,status,deduplicationKey was null"
            )
            return null }
        // Arguments are positional in Immunization's own order, with careServiceId fourth and
        // period sixth, so reordering the constructor needs a matching change here.
        val immunization = Immunization(id, type, status, careServiceId, text, period, shortText,resourceType,provider,organization, coding, deduplicationKey,lookUp)
        if(api.isVerbose){Log.d("verbose","created immunization"); Log.d(TAG, "created immunization")}
        if(api.isVerbose){Log.d("verbose","created immunization!"); Log.d(TAG, "created immunization!")}
        return immunization
    }
}
