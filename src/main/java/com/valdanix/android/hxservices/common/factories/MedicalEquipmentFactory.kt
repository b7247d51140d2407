/*
 * Turns a flat JSON object into a MedicalEquipment through create(), or into a Procedure through
 * the older createOld(). create() rejects input without a period object and decodes an optional
 * diagnosis through FhirR2Utils. It also builds each entry of a services array through
 * ServiceFactory, keeping only the non-null results. The equipment is built only when the required
 * string fields are present and at least one service was created; otherwise null is returned.
 */
package com.valdanix.android.hxservices.common.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedicalEquipment
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

/**
 * The Api is the only state held. It is passed on unchanged to each ServiceFactory made inside
 * create().
 */
internal class MedicalEquipmentFactory(var api: Api) {
    private var TAG = "MedicalEquipmentFactory"

    fun create(obj: JSONObject): HealthObject? {

        // A new FhirR2Utils is built on each call. It is used only for the optional diagnosis.
        val utils = FhirR2Utils(api)
        if (api.isVerbose)
        {
            Log.d("verbose", "$TAG decoding from HealthObject JSON " +
                    "building Medical Equipment " +
                    "create(obj: JSONObject,serverCodeObject:JSONObject)")
            Log.d(TAG, "building condition")
        }
        val id = if (obj.has(OutputModelConstants.id)) { obj.getString(OutputModelConstants.id) } else {null}
        val status = if (obj.has("status")) { obj.getString("status") } else {null}
        val resourceType = if (obj.has("resourceType")) { obj.getString("resourceType") } else {null}
        // A missing period returns null at once, before the diagnosis, lookups and services are
        // processed.
        val periodObj = if (obj.has("period")) { obj.getJSONObject("period")} else {null}
        if ( periodObj == null)
        {
            if (api.isVerbose)
            {
                Log.d("verbose", "failed creating period is null" + obj)
                Log.d(TAG, "failed creating Medical Equipment " +
                        "period is null" + obj)

            }
            return null
        }
        // The diagnosis is read from the OutputModelConstants.diagnosis key and is not required. A
        // null here still allows the equipment to be built.
        val diagnosis = if (obj.has(OutputModelConstants.diagnosis)) {
            val diagnosisObj = obj.getJSONObject(OutputModelConstants.diagnosis)
            utils.createValdanixDiagnosis(diagnosisObj)
        } else {
            null
        }
        // Both ends default to CommonConstants.beginningOfTime, and each is replaced by its
        // trimDateStr form only when that key exists in the period object.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime
        if (periodObj.has("start"))
        {
            val start = periodObj.getString("start")
            period.start = start.trimDateStr()
        }
        if (periodObj.has("end"))
        {
            val end = periodObj.getString("end")
            period.end = end.trimDateStr()
        }
        val type = if (obj.has("type")) { obj.getString("type") } else {null}
        // The source id comes from medicareApi, while provider and organization below come from
        // epicApi using that id.
        val sourceId = api.medicareApi.getSourceId(obj)
        val text = if (obj.has("text")) obj.getString("text") else null
        var shortText = if (obj.has("shortText")) { obj.getString("shortText") } else {null}
        if (shortText == null && obj.has("shortText"))
        {
            shortText = obj.getString("shortText")
        }
        val deduplicationKey = if (obj.has("deduplicationKey")) { obj.getString("deduplicationKey") } else {null}

        val valdanixProvider = api.epicApi.getValdanixProvider(obj,sourceId)
        val valdanixOrganization = api.epicApi.getValdanixOrganization(obj,sourceId)
        // services stays null until the first service is created. An absent key, an empty array,
        // or an array where every element yields null therefore all leave it null, and the
        // equipment is then rejected.
        var services:ArrayList<HealthObject>? = null
        if (obj.has("services")) {
            val servicesArray = obj.getJSONArray("services")
            val length = servicesArray.length()
            // Each element must be a JSON object, or getJSONObject throws. For example, three
            // elements where one yields null give a list of two services.
            for (i in 0 until length) {
                val serviceObj = servicesArray.getJSONObject(i)
                // A new ServiceFactory is created for every element, each sharing the same api.
                val serviceFactory = ServiceFactory(api)
                val service = serviceFactory.create(serviceObj)
                if (service!= null)
                {
                    if (services == null)
                    {
                        services = ArrayList()
                    }
                    services.add(service)
                }
            }
        }
        if (api.isVerbose)
        {
            Log.d("verbose", "creating Medical Equipment  from" + obj)
            Log.d(TAG, "creating Medical Equipment  from" + obj)
        }

        // Requires id, status, services, resourceType, type, text, shortText and deduplicationKey.
        // No coding is read here, and diagnosis, provider and organization are not checked.
        if (id != null && status != null && services!= null && resourceType != null && type != null && text != null && shortText != null && deduplicationKey != null)
        {
            if (api.isVerbose)
            {
                Log.d("verbose", "created Medical Equipment ")
                Log.d(TAG, "created Medical Equipment ")
            }
            // Arguments follow the MedicalEquipment constructor order: diagnosis comes second,
            // right after id, and the services list goes after deduplicationKey.
            val equipment = MedicalEquipment(id,diagnosis,sourceId, type,text, shortText,status,resourceType, period, deduplicationKey,services, valdanixProvider, valdanixOrganization)
            if (api.isVerbose)
            {
                Log.d("verbose", "$TAG create() created Medical Equipment  from " + obj)
                Log.d(TAG, " create() created Medical Equipment  from " + obj)
            }
            return equipment
        }
        return null
    }

    /**
     * Builds a Procedure from a performedDateTime-based record rather than equipment. It uses the
     * epicApi source id, needs notPerformed to be present, and falls back to a fixed date string
     * when performedDateTime is missing.
     */
    @Deprecated("old")
    fun createOld( resourceJson: JSONObject): HealthObject? {

        Log.d("output", "building procedure")
        val id = if (resourceJson.has("id")) {
            resourceJson.getString("id")
        } else {
            null
        }
        val status = if (resourceJson.has("status")) {
            resourceJson.getString("status")
        } else {
            null
        }
        val resourceType = if (resourceJson.has("resourceType")) {
            resourceJson.getString("resourceType")
        } else {
            null
        }

        val performedDate = if (resourceJson.has("performedDateTime")) {
            val performedDateTime = resourceJson.getString("performedDateTime") as String
            performedDateTime.trimDateStr()
        } else {
            null
        }
        val type = if (resourceJson.has("type")) {
            resourceJson.getString("type")
        } else {
            null
        }
        val sourceId = api.epicApi.getSourceId(resourceJson)
        val text = if (resourceJson.has("text")) {
            resourceJson.getString("text") as String
        } else {
            null
        }
        val shortText = if (resourceJson.has("shortText")) {
            resourceJson.getString("shortText") as String
        } else {
            null
        }
        val deduplicationKey = if (resourceJson.has("deduplicationKey")) {
            resourceJson.getString("deduplicationKey") as String
        } else {
            null
        }
        // code and system are read without has() checks. A coding object missing either one throws
        // JSONException out of this method.
        val coding = if (resourceJson.has("coding")) {
            val codingObj = resourceJson.getJSONObject("coding")
            val code = codingObj.getString("code")
            val system = codingObj.getString("system")
            Coding(system, code)
        } else {
            null
        }
        // Only the presence of notPerformed matters; its value is not passed to the Procedure.
        val notPerformed = if (resourceJson.has("notPerformed")) {
            resourceJson.getBoolean("notPerformed")
        } else {
            null
        }
        val date = performedDate ?: "1930-01-01"
        // Nine fields must be non-null, including notPerformed. The date cannot be null because of
        // the fallback just above.
        if (id != null && status != null && resourceType != null && coding != null && type != null && text != null && shortText != null && deduplicationKey != null && notPerformed != null) {
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "$TAG error creating procedure one of id,status,resourceType,date," + "coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
                Log.d(
                    TAG,
                    " error creating procedure one of id,status,resourceType,date," + "coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson"
                )
            }
            // The last two constructor arguments are null, since no provider or organization
            // lookup happens in this method.
            val procedure = Procedure(id,
                sourceId,
                resourceType,
                text,
                shortText,
                date,
                status,
                coding,
                type,
                deduplicationKey,
                null,
                null)
            if (api.isVerbose) {
                Log.d("verbose", "$TAG create() created procedure from $resourceJson")
                Log.d(TAG, " create() created procedure from $resourceJson")
            }
            return procedure
        }
        return null
    }

}
