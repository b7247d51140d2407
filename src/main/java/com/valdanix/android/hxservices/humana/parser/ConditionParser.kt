/*
 * Turns a FHIR Condition resource into a flat JSONObject. It copies id, statuses and resourceType,
 * derives dateRecorded and period from several date fields, keeps the code object both directly
 * and inside codesArray, and stamps a sourceId from the current care service. Dates pass through
 * trimDateStr, and a FhirR2Utils built per call supplies the billable period. parseCodes walks a
 * LinkEntries list and returns the first entry that parses, paired with its raw resource.
 */
package com.valdanix.android.hxservices.humana.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.LinkEntries
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2TypeParser

import org.json.JSONObject

class ConditionParser(var api: Api) : FhirR2TypeParser {
  private var TAG = "ConditionParser"

  /**
   * Copies the string at key into jsonObject only when resource has it, leaving the key absent
   * otherwise.
   */
  private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
    if (resource.has(key)) {
      jsonObject.put(key, resource.getString(key))
    }
  }

  override fun parse(resource: JSONObject): JSONObject? {

    val utils = FhirR2Utils(api)

    if (api.isVerbose) {
      Log.d("verbose", "FhirR2ConditionParser")
      Log.d(TAG, "FhirR2ConditionParser")
    }

    // A resource with no resourceType is still parsed; only a present value other than Condition
    // is rejected.
    if (resource.has("resourceType")) {
      val resourceType = resource.getString("resourceType")
      if (resourceType != "Condition") return null
    }

    val jObj = JSONObject()

    jObj.putValue("id", resource)

    jObj.putValue("clinicalStatus", resource)
    jObj.putValue("verificationStatus", resource)

    jObj.putValue("resourceType", resource)

    // servicedPeriod takes precedence over serviceDate; a single serviceDate becomes a range whose
    // start and end are the same trimmed date.
    if (resource.has("servicedPeriod")) {
      val dateRecorded = JSONObject()
      val servicePeriod = resource.getJSONObject("servicedPeriod")

      if (servicePeriod.has("start")) {
        val date = servicePeriod.getString("start")
        dateRecorded.put("start", date.trimDateStr())
      }
      if (servicePeriod.has("end")) {
        val date = servicePeriod.getString("end")
        dateRecorded.put("end", date.trimDateStr())
      }
      jObj.put("dateRecorded", dateRecorded)
    } else if (resource.has("serviceDate")) {
      val dateRecorded = JSONObject()
      val date = resource.getString("serviceDate")
      val fixedDate = date.trimDateStr()
      dateRecorded.put("start", fixedDate)
      dateRecorded.put("end", fixedDate)
      jObj.put("dateRecorded", dateRecorded)
    }

    // onsetDateTime sets onsetDate and a one-point period, which a billable period found below
    // replaces.
    if (resource.has("onsetDateTime")) {
      var date = resource.getString("onsetDateTime")
      val fixedDate = date.trimDateStr()
      jObj.put("onsetDate", fixedDate)
      val onsetPeriod = JSONObject()
      onsetPeriod.put("start", fixedDate)
      onsetPeriod.put("end", fixedDate)
      jObj.put("period", onsetPeriod)
    }

//  overwrite with the date we want
    if (resource.has("dateRecorded")) {
      // This replaces any dateRecorded object built above with a plain string, so dateRecorded may
      // be either an object or a string.
      var date = resource.getString("dateRecorded")
      jObj.put("dateRecorded", date.trimDateStr())
    }

    // Period precedence: billable period first, then the onsetDateTime range, else none.
    val periodObj = utils.getBillablePeriod(resource)
    if (periodObj != null) jObj.put("period", periodObj)

    // the object for codeObject processing

    val codesArray = JSONObject()

    jObj.putObject("code", resource)
    if (resource.has("code")) {
      val obj = resource.getJSONObject("code")
      // A code present in the resource replaces whatever putObject stored under code.
      jObj.put("code", obj)
      codesArray.put("code", obj)
    }

    // if sourceId is not there set to a default
    val currentCareService = api.currentCareService
    // JSONObject.put returns the object itself, so the fallback to Unknown applies only when there
    // is no current care service.
    if (currentCareService == null || jObj.put("sourceId", currentCareService.id) == null) {
      jObj.put("sourceId", "Unknown")
    }

    if (api.isVerbose) {
      Log.d("verbose", "jObj=" + jObj)
      Log.d(TAG, "FhirR2ConditionParser")
    }


    // codesArray is an object, not an array, and holds at most the code entry; it is empty when
    // the resource has none.
    jObj.put("codesArray", codesArray)
    if (api.isVerbose) {
      Log.d("verbose", "codesArray=" + codesArray)
      Log.d(TAG, "codesArray=" + codesArray)
    }


    return jObj


  }

  /**
   * Resources that parse to null, such as non-Condition types, are skipped. An entry with no
   * resource key stops the scan with null, even if later entries would parse.
   */
  fun parseCodes(linkEntries: LinkEntries): Pair<JSONObject, JSONObject>? {
    val count = linkEntries.entries.length()

    for (idx in 0 until count) {

      if (api.isVerbose) {
        Log.d("verbose", TAG + "method=parseCodes() i=" + idx)
        Log.d(TAG, TAG + "method=parseCodes() i=" + idx)
      }

      val entry = linkEntries.entries.getJSONObject(idx)

      if (entry == null) continue

      if (entry.has("resource")) {

        val resource = entry.getJSONObject("resource")

        // Each entry gets a fresh parser sharing the same api.
        val conditionParser = ConditionParser(api)
        val entryResult = conditionParser.parse(resource)
        if (entryResult != null) {
          return Pair(resource, entryResult)
        }
      } else {
        if (api.isVerbose) {
          Log.d("verbose", "$TAG method=parseCodes() no resource found in entry i=$idx")
          Log.d(TAG, " method=parseCodes() no resource found in entry i=")
        }
        return null
      }
    }
    return null

  }


}
