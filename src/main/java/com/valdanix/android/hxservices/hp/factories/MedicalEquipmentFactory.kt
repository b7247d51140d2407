/*
 * Builds a MedicalEquipment health object from JSON inputs, or returns null when required pieces
 * are missing. create reads the resource id and an optional principal diagnosis, then rejects
 * anything whose serverObject type is not the medical equipment type. It then derives a billable
 * period and turns each service key listed in localObject into a Service through ServiceFactory,
 * using originalMap to find the source resource. Provider and organization come from FhirR2Utils.
 * createOld is a separate deprecated path that builds a Procedure straight from flat resource
 * fields.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.Diagnosis
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedicalEquipment
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.common.Service
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.trimDateStr
import org.json.JSONObject

class MedicalEquipmentFactory(var api : Api) {
    private var TAG: String = "MedicalEquipmentFactory"

    fun create(originalMap: Map<String, JSONObject>,
               npis : JSONObject,
               localObject: JSONObject,
               resourceJson : JSONObject,
               codesJson: JSONObject,
               serverObject: JSONObject) : HealthObject? {
        // A new FhirR2Utils is built on every call; it supplies the diagnosis, provider and
        // organization builders used below.
        var utils : FhirR2Utils = FhirR2Utils(api)

        Log.d("output", "building Medical Equipment")

        var id = if (resourceJson.has(OutputModelConstants.id)) {
            resourceJson.getString(OutputModelConstants.id)
        } else null

        var principalDiagnosis : Diagnosis? = null

        // The principal diagnosis is optional: it is looked up in codesJson under the resource id
        // followed by a fixed suffix, and stays null when that key is absent.
        if (codesJson.has(id + "_medical_equipment_principal_diagnosis" )) {
            principalDiagnosis = utils.createDiagnosis(codesJson.getJSONObject(id + "_medical_equipment_principal_diagnosis"))
        }

         // Inputs whose serverObject has no type, or a type other than the medical equipment
         // constant, yield null before any period or service work is done.
         if (!serverObject.has(OutputModelConstants.type)) {
            return null
        }
        val type = serverObject.getString(OutputModelConstants.type)
        if (type != OutputModelConstants.medicalEquipment) return null


        val status = if (resourceJson.has("status")) {resourceJson.getString("status")} else null
        val resourceType = if (resourceJson.has("resourceType")) {resourceJson.getString("resourceType")} else null
        // Both ends default to CommonConstants.beginningOfTime and are replaced only by values
        // present in the resource, each passed through trimDateStr; for example a billablePeriod
        // holding only start keeps end at beginningOfTime.
        val billablePeriod = DatePeriod()
        billablePeriod.start = CommonConstants.beginningOfTime
        billablePeriod.end = CommonConstants.beginningOfTime
        if (resourceJson.has("billablePeriod")) {
            val period = resourceJson.getJSONObject("billablePeriod")
            if (period.has("start")) {
                val start = period.getString("start")
                billablePeriod.start = start.trimDateStr()
            }
            billablePeriod.end = CommonConstants.beginningOfTime
            if (period.has("end")) {
                val end = period.getString("end")
                billablePeriod.end = end.trimDateStr()
            }
        }

        // the list stays null unless at least one service was built
        var cpas = if (localObject.has("services")) {

            var cpasJson = localObject.getJSONArray("services")
            var conditionCpas : MutableList<HealthObject>? = null
            // Each array entry is a key into codesJson, and that entry's original_id must also be
            // a key in originalMap, otherwise the entry is skipped; getString throws JSONException
            // if a found entry lacks original_id.
            for (i in 0 until cpasJson.length()) {
                var cpaID = cpasJson.getString(i)
                if (codesJson.has(cpaID)) {
                    val healthObjectToCreate = codesJson.getJSONObject(cpaID)
                    val originalId = healthObjectToCreate.getString("original_id")
                    if (originalMap.containsKey(originalId)) {
                        val originalObj = originalMap[originalId]

                        // An entry whose mapped value is null, or whose codes object has no type
                        // field, is skipped without error.
                        if (originalObj == null) continue
                        if (!healthObjectToCreate.has(OutputModelConstants.type)) continue
                        healthObjectToCreate.getString(OutputModelConstants.type)


                        var factory : ServiceFactory = ServiceFactory(api)
                        // The same resource is passed as both the second and fourth arguments.
                        var healthObject = factory.create(npis, originalObj, codesJson, originalObj, healthObjectToCreate)

                        if (healthObject != null) {
                            // The list is allocated only on the first successful build, so a
                            // services array where nothing builds leaves cpas null.
                            if (conditionCpas == null) conditionCpas = ArrayList()
                            conditionCpas.add(healthObject)
                        }
                    }
                }
            }
            conditionCpas
        } else {
            null
        }

        // The source id comes from the Medicare API and is passed to both the provider and
        // organization builders.
        val sourceId = api.medicareApi.getSourceId(resourceJson)

        // A missing id, status or resourceType, or no built service, makes the whole result null;
        // since cpas is non-null only with at least one element, indexing element zero below
        // cannot go out of range.
        val medicalEquipment = if (id == null || status == null || cpas == null || resourceType == null || type == null) {
            null
        } else {
            // Text and shortText both come from the first service in list order, which is cast to
            // Service.
            val service_text = (cpas[0] as Service).text()

            if (api.isVerbose()) {
                Log.d("verbose",TAG + " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in " + resourceJson )
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in " + resourceJson)
            }

            // Provider and organization are both derived from npis and localObject for this source
            // id.
            val provider = utils.buildProviderFrom(npis, localObject, sourceId)

            val org = utils.createOrganizationFrom(npis, localObject, sourceId)


            // deduplicationKey is set to the resource id, and the service list becomes the object's
            // services.
            var me = MedicalEquipment(
                id, diagnosis= principalDiagnosis, sourceId = sourceId, type= type, text= service_text, shortText= service_text ,status= status, resourceType= resourceType, period= billablePeriod, deduplicationKey = id,
                services =  cpas, provider= provider, organization = org)

            if (api.isVerbose()) {
                Log.d("verbose",TAG + " create() created Medical Equipment from " + resourceJson)
                Log.d(TAG," create() created Medical Equipment from " + resourceJson)
            }
            me
        }

        return medicalEquipment
    }



    /**
     * Builds a Procedure rather than MedicalEquipment, reading every field directly from
     * resourceJson and taking the source id from api.epicApi instead of the Medicare one.
     */
    @Deprecated("old")
    fun createOld(resourceJson: JSONObject): HealthObject? {

        Log.d("output", "building procedure")

        val id = if (resourceJson.has("id")) {resourceJson.getString("id")} else null
        val status = if (resourceJson.has("status")) {resourceJson.getString("status")} else null
        val resourceType = if (resourceJson.has("resourceType")) {resourceJson.getString("resourceType")} else null
        val performedDateTime = if (resourceJson.has("performedDateTime")) {
            val performedDateTimeString = resourceJson.getString("performedDateTime")
            performedDateTimeString.trimDateStr()
        } else null

        var type = if (resourceJson.has("type")) {resourceJson.getString("type")} else null

        val source = api.epicApi.getSourceId(resourceJson)
        val text = if (resourceJson.has("text")) {resourceJson.getString("text")} else null
        val shortText = if (resourceJson.has("shortText")) {resourceJson.getString("shortText")} else null
        val deduplicationKey = if (resourceJson.has("deduplicationKey")) {resourceJson.getString("deduplicationKey")} else null
        // A coding object must contain both code and system; getString throws JSONException if
        // either is absent.
        val coding = if (resourceJson.has("coding")) {
            var codingJson = resourceJson.getJSONObject("coding")
            val code = codingJson.getString("code")
            val system = codingJson.getString("system")
            Coding(system,code)
        } else null
        val notPerformed = if (resourceJson.has("notPerformed")) {resourceJson.getBoolean("notPerformed")} else null

        // When performedDateTime is absent, a fixed fallback date string is used, so date never
        // blocks construction.
        val date = performedDateTime ?: "1930-01-01"
        // All nine remaining fields must be present; any one missing yields null rather than a
        // partial Procedure.
        val procedure = if (id == null || status == null || resourceType == null || coding == null || type == null || text == null || shortText == null || deduplicationKey == null || notPerformed == null) {
            null
        } else {
            if (api.isVerbose()) {
                Log.d("verbose",TAG + " error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in " + resourceJson )
                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in " + resourceJson)
            }
            // notPerformed is read and required above, but the Procedure is always built with
            // provider and organization set to null.
            val it = Procedure(id,source,resourceType,text,shortText,date,status, coding= coding, type=type,
                deduplicationKey = deduplicationKey, provider= null, organization = null)

            if (api.isVerbose()) {
                Log.d("verbose",TAG + " create() created procedure from " + resourceJson)
                Log.d(TAG," create() created procedure from " + resourceJson)
            }
            it
        }

        return procedure
    }
}
