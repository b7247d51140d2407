/*
 * Builds a medical equipment health object from a Medicare claim resource by combining the
 * resource JSON, a map of precomputed code entries, the server-side type record and a local object
 * that lists service ids. create first reads the principal diagnosis, then requires the medical
 * equipment type, takes the billable period, and resolves each listed service id through codesJson
 * and originalMap into objects built by ServiceFactory. The first service built supplies the text,
 * and the npis and local data supply the provider and organization. It returns null when the type
 * does not match or when id, status, resourceType or the service list is missing. createOld is a
 * separate path that builds a Procedure from flat fields of a single resource.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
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

import org.json.JSONArray
import org.json.JSONObject

class MedicalEquipmentFactory(var api: Api) {
  private var TAG = "MedicalEquipmentFactory"

  fun create(originalMap: Map<String, JSONObject>,
             npis: JSONObject,
             localObject: JSONObject,
             resourceJson: JSONObject,
             codesJson: JSONObject,
             serverObject: JSONObject): HealthObject? {
    val utils = FhirR2Utils(api)
    Log.d("output", "building Medical Equipment")

    // The id also forms the code lookup keys below; when absent it interpolates as "null", and
    // create later returns null anyway.
    val id = if (resourceJson.has(OutputModelConstants.id)) resourceJson.getString(OutputModelConstants.id)
             else null

    var diagnosis: Diagnosis? = null
    // get principal diagnosiis
    if (codesJson.has("${id}_medical_equipment_principal_diagnosis")) {
      val theDiagnosis: JSONObject = codesJson.getJSONObject("${id}_medical_equipment_principal_diagnosis")
      diagnosis = utils.createDiagnosis(theDiagnosis)
    }

    // The diagnosis is built before this check, so a resource of any other type still costs one
    // diagnosis parse before returning null.
    if (!serverObject.has(OutputModelConstants.type)) return null  // bail out if we don't know the type
    val type = serverObject.getString(OutputModelConstants.type)
    if (type != OutputModelConstants.medicalEquipment) return null
    val status = if (resourceJson.has("status")) resourceJson.getString("status")
                 else null
    val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType")
                       else null
    // Both bounds start at the beginningOfTime sentinel, so the period keeps that value for any
    // bound the billablePeriod lacks, and for both bounds when there is no billablePeriod.
    var start = CommonConstants.beginningOfTime
    var end = CommonConstants.beginningOfTime

    // get the start and end date if present
    val period = DatePeriod()
    period.start = start
    period.end = end
    if (resourceJson.has("billablePeriod")) {
      val billablePeriod = resourceJson.getJSONObject("billablePeriod")
      if (billablePeriod.has("start")) {
        val startStr = billablePeriod.getString("start")
        // trimDateStr normalizes the raw date string before it is stored in both start and
        // period.start.
        start = startStr.trimDateStr()
        period.start = start
      }
      end = CommonConstants.beginningOfTime
      if (billablePeriod.has("end")) {
        val endStr = billablePeriod.getString("end")
        end = endStr.trimDateStr()
        period.end = end
      }
    }

    // get the services
    val items: MutableList<HealthObject>? =
      if (localObject.has("services")) {
        // The array holds keys into codesJson; result stays null until the first service is built,
        // so an empty array or ids that resolve to nothing leave items null and make create return
        // null.
        val servicesArr: JSONArray = localObject.getJSONArray("services")
        val len = servicesArr.length()
        var result: MutableList<HealthObject>? = null
        for (i in 0 until len) {
          val serviceId = servicesArr.getString(i)
          if (codesJson.has(serviceId)) {
            val codesObj: JSONObject = codesJson.getJSONObject(serviceId)

            // each code entry points back to its source resource through "original_id"
            val originalId = codesObj.getString("original_id")
            // Entries whose original_id has no map entry, or maps to null, are skipped silently
            // rather than failing the whole resource.
            if (originalMap.containsKey(originalId)) {
              val originalObj: JSONObject? = originalMap[originalId]
              if (originalObj != null) {
                // Only code entries carrying a type reach ServiceFactory; the rest are skipped.
                if (codesObj.has(OutputModelConstants.type)) {
                  codesObj.getString(OutputModelConstants.type)
                  val servicesFactory = ServiceFactory(api)
                  // The original resource fills two argument positions, alongside the full codes
                  // map and this service's own code entry.
                  val service = servicesFactory.create(npis, originalObj, codesJson, originalObj, codesObj)
                  if (service != null) {
                    if (result == null) {
                      result = ArrayList()
                    }
                    result.add(service)
                  }
                }
              }
            }
          }
        }
        result
      }
      else
        null
    // get the source id
    val srcId = api.medicareApi.getSourceId(resourceJson)
    // Any missing id, status or resourceType, or a service list that resolved to no services,
    // drops the whole resource.
    if (id == null || status == null || items == null || resourceType == null || type == null) {
      if (api.isVerbose) {
        Log.d("verbose", "$TAG error creating procedure one of id,status," +
                "resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
        Log.d(TAG, " error creating procedure one of id,status," +
                "resourceType,date,coding,type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
      }
      return null
    }

    // items is non-empty here because the list is only created when a service is added; the cast
    // assumes ServiceFactory returned a Service.
    val service0 = items[0] as Service
    val text = service0.text()
    val provider = utils.buildProviderFrom(npis, localObject, srcId)
    val organization = utils.createOrganizationFrom(npis, localObject, srcId)
    // id and the first service's text each fill two argument positions of the MedicalEquipment
    // constructor.
    val result = MedicalEquipment(id, diagnosis, srcId, type, text, text, status,
            resourceType, period, id, items, provider, organization)
    if (api.isVerbose) {
      Log.d("verbose", "$TAG create() created Medical Equipment from $resourceJson")
      Log.d(TAG, " create() created Medical Equipment from $resourceJson")
    }
    return result
  }

  /**
   * Unlike create, this path reads every field straight from one resource, takes its source id
   * from epicApi, and builds a Procedure rather than medical equipment.
   */
  @Deprecated("old")
  fun createOld(resourceJson: JSONObject): HealthObject? {
    Log.d("output", "building procedure")
    val id: String? = if (resourceJson.has("id")) resourceJson.getString("id") else null
    var status: String? = null
    if (resourceJson.has("status")) {
      status = resourceJson.getString("status")
    }
    val resourceType = if (resourceJson.has("resourceType")) resourceJson.getString("resourceType") else null
    val performedDate =
      if (resourceJson.has("performedDateTime")) {
        val performedDateStr = resourceJson.getString("performedDateTime")
        performedDateStr.trimDateStr()
      } else null
    val type = if (resourceJson.has("type")) resourceJson.getString("type") else null
    val sourceId = api.epicApi.getSourceId(resourceJson)
    val text = if (resourceJson.has("text")) resourceJson.getString("text") else null
    val shortText = if (resourceJson.has("shortText")) resourceJson.getString("shortText") else null
    var deduplicationKey = if (resourceJson.has("deduplicationKey")) resourceJson.getString("deduplicationKey") else null

    // Both code and system are read with getString, so a coding object lacking either throws
    // JSONException instead of returning null.
    var coding: Coding? = null
    if (resourceJson.has("coding")) {
      val codingJson = resourceJson.getJSONObject("coding")
      val code = codingJson.getString("code")
      val system = codingJson.getString("system")
      coding = Coding(code = code, system = system)
    }

    val notPerformed = if (resourceJson.has("notPerformed")) resourceJson.getBoolean("notPerformed") else null

    // Date falls back to a fixed string when performedDateTime is absent, so a missing date never
    // rejects the resource in the check below.
    val date = performedDate ?: "1930-01-01"

    // All nine of these fields must be present, so a resource missing even the notPerformed flag
    // yields null.
    if (id == null || status == null  || resourceType == null || coding == null ||
        type == null || text == null || shortText == null || deduplicationKey == null || notPerformed == null) {
        if (api.isVerbose) {
        Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding," +
                "type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
        Log.d(TAG, " error creating procedure one of id,status,resourceType,date,coding," +
                "type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
      }
      return null
    }

    // notPerformed is required above but not stored; provider and organization stay null.
    val result = Procedure(id = id,
            sourceId = sourceId, resourceType = resourceType, text = text,
            shortText = shortText, date = date, status = status, coding = coding,
            type = type, deduplicationKey = deduplicationKey, provider = null, organization = null)
    if (api.isVerbose) {
      Log.d("verbose", "$TAG create() created procedure from $resourceJson")
      Log.d(TAG, " create() created procedure from $resourceJson")
    }
    return result
  }

}
