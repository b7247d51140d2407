/*
 * Turns one condition resource JSON plus its server wrapper into a Condition, or returns null when
 * required data is missing. The create method reads id, statuses and dates from resourceJson. It
 * reads type, resourceType and coding from serverObject, and text, short text, deduplication key,
 * warnings and medline link from serverObject's decodedObject child. The shared Api supplies the
 * care-service id and the EMR provider. A date period is always built, preferring the onset date
 * over the recorded date. A single combined check at the end decides whether the Condition is
 * created.
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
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
import org.json.JSONObject

/**
 * Holds only the Api handle, used for the verbose flag, the care service and the provider lookup.
 * Nothing is cached between create calls.
 */
class ConditionFactory(
  var api: Api
) {
  private val TAG = "ConditionFactory"
  fun create(resourceJson: JSONObject, serverObject: JSONObject): HealthObject?
  {
    if (api.isVerbose()) {
      Log.d("verbose", "$TAG building condition create(resourceJson: JSONObject, parsedObject: JSONObject, serverObject: JSONObject)")
      Log.d(TAG, "building condition")
    }


    var dateRecorded: String?
    var id: String? = null
    var clinicalStatus: String? = null
    var verificationStatus: String? = null
    // getJSONObject throws JSONException if decodedObject is absent, so serverObject must always
    // carry it.
    val decodedObject: JSONObject = serverObject.getJSONObject("decodedObject")
    var resourceType: String? = null
    var type: String? = null
    var sourceId: String? = null
    var text: String? = null
    var shortText: String? = null
    var deduplicationKey: String? = null
    var coding: Coding? = null
    var emrProvider: Provider? = null
    var period: DatePeriod? = null
    var onsetDate: String? = null
    var warnings: List<Warning>? = null
    var status: String? = null
    var medlineLookup: MedlineLookup? = null

    if (resourceJson.has(OutputModelConstants.id)) {
      id = resourceJson.getString(OutputModelConstants.id)
    }

    // The list is created as soon as the key exists, so warnings becomes an empty, non-null list
    // when no entry qualifies. It stays null only when the key is absent.
    if (decodedObject.has("warnings")) {
      warnings = ArrayList()
      val warningArray = decodedObject.getJSONArray("warnings")
      val numItems = warningArray.length()
      for (f in 0 until numItems) {
          val warningJsonObject = warningArray.getJSONObject(f)
          var code: String? = null
          var text: String? = null
          var type: String? = null
          var mappedTo: Translation? = null
          var lastUpdated: String? = null
          if (warningJsonObject.has("code")) {
            code = warningJsonObject.getString("code")
          }
          if (warningJsonObject.has("text")) {
            text = warningJsonObject.getString("text")
          }
          if (warningJsonObject.has("type")) {
            type = warningJsonObject.getString("type")
          }
          if (warningJsonObject.has("lastUpdated")) {
            lastUpdated = warningJsonObject.getString("lastUpdated")
          }
          // Every key of the translations object is copied with getString, so each value must be
          // readable as a string. For example, {"es":"Alergia"} gives a one-entry map. An empty
          // object leaves mappedTo null.
          if (warningJsonObject.has("translations")) {
            val translationsJsonObject = warningJsonObject.getJSONObject("translations")
            val keys: Iterator<*> = translationsJsonObject.keys()
            val translations = HashMap<String, String>()
            while (keys.hasNext()) {
              val key = keys.next() as String
              val value = translationsJsonObject.getString(key)
              translations[key] = value
            }
            if (translations.size > 0) {
              mappedTo = Translation(translations)
            }
          }
          // A warning is kept only with both text and code. type, lastUpdated and the translation
          // map are optional.
          if (text == null || code == null) {
            if (api.isVerbose()) {
              Log.d("verbose", "not adding warning, missing one of text, code" + warningJsonObject)
              Log.d(TAG, "not adding warning, missing one of text,code, " + warningJsonObject)
            }
          } else {
            if (api.isVerbose()) {
              Log.d("verbose", "$TAG creating Warning from $warningJsonObject")
              Log.d("verbose", " creating Warning from $warningJsonObject")
            }
            val warning = Warning(text, code, type, lastUpdated, mappedTo)
            (warnings as ArrayList<Warning>).add(warning
            )
          }
      }
    }

    if (resourceJson.has("clinicalStatus")) {
      clinicalStatus = resourceJson.getString("clinicalStatus")
    }
    // An explicit status wins. Otherwise clinicalStatus is used, and status stays null when
    // neither key exists.
    if (resourceJson.has("status")) {
      status = resourceJson.getString("status")
    }
    else {
      status = clinicalStatus
    }
    if (resourceJson.has("verificationStatus")) {
      verificationStatus = resourceJson.getString("verificationStatus")
    }
    // resourceType is taken from serverObject here, not from the resource JSON.
    if (serverObject.has("resourceType")) {
      resourceType = serverObject.getString("resourceType")
    }
    if (serverObject.has("type")) {
      type = serverObject.getString("type")
    }
    sourceId = "Unknown"
    if (api.vaApi.careService != null) {
      sourceId = api.vaApi.careService!!.id
    }
    if (decodedObject.has("text")) {
      text = decodedObject.getString("text")
    }
    if (decodedObject.has("shortText")) {
      shortText = decodedObject.getString("shortText")
    }
    if (decodedObject.has("deduplicationKey")) {
      deduplicationKey = decodedObject.getString("deduplicationKey")
    }
    if (serverObject.has("coding")) {
      val codeObj = serverObject.getJSONObject("coding")
        var codeA: String? = null
        var systemA: String? = null
        var displayA: String? = null
        if (codeObj.has("code")) {
          codeA = codeObj.getString("code")
        }
        if (codeObj.has("system")) {
          systemA = codeObj.getString("system")
        }
        if (codeObj.has("display")) {
          displayA = codeObj.getString("display")
        }

      coding = Coding(systemA, codeA, displayA)
    }

    if (api.isVerbose()) Log.d(TAG, "id=$id calling emr provider with resourceJson=$resourceJson")
    // The provider is looked up from the resource JSON and the source id. The null log below runs
    // even when verbose mode is off, and a null provider later makes create return null.
    emrProvider = api.epicApi.getEmrProvider(resourceJson,sourceId)

    if (emrProvider == null) {
      Log.d(TAG, "provider is null" )
    }

    // dateRecorded is kept exactly as received and is not passed through trimDateStr, unlike
    // onsetDateTime below.
    dateRecorded = null
    if (resourceJson.has("dateRecorded")) {
      dateRecorded = resourceJson.getString("dateRecorded")
      if (api.isVerbose()) {
        Log.d("verbose", "found dateRecorded")

        Log.d(TAG, "found dateRecorded")
      }

    }

    if (resourceJson.has("onsetDateTime")) {
      var onsetDateTime = resourceJson.getString("onsetDateTime")
      onsetDateTime = onsetDateTime.trimDateStr()
      onsetDate = onsetDateTime
      if (api.isVerbose()) {
        Log.d("verbose", "found onsetDateTime using as onsetDate")
        Log.d(TAG, "found onsetDateTime using as onsetDate")
      }
    }


    // Period comes from the onset date, else the recorded date, else the beginning of time
    if (onsetDate != null) {
      period = DatePeriod()
      period.start = onsetDate
      period.end = onsetDate
    }
    else if (dateRecorded != null) {
      period = DatePeriod()
      period.start = dateRecorded
      period.end = dateRecorded
    }
    else {
      period = DatePeriod()
      period.start = CommonConstants.beginningOfTime
      period.end = CommonConstants.beginningOfTime
    }

    var medlineObj: JSONObject?
    medlineObj = null


    // Both type and url use getString, so a medlineLookup missing either key throws JSONException
    // rather than being ignored.
    if (decodedObject.has("medlineLookup")) {
      medlineObj = decodedObject.getJSONObject("medlineLookup")
      val typeV: String = medlineObj.getString("type")
      val urlV: String = medlineObj.getString("url")
      medlineLookup = MedlineLookup(typeV,urlV)
    }

    // status, verificationStatus, onsetDate, warnings and medlineLookup may be null and still
    // pass. Every other listed field is required. The error logs below are written whether or not
    // verbose mode is on.
    if (id == null || emrProvider == null || resourceType == null
      || dateRecorded == null || coding == null
      || type == null || sourceId == null || text == null
      || shortText == null || deduplicationKey == null) {
      Log.d("verbose","$TAG error creating Condition instance\n one of id," +
        "resourceType," +
        "dateRecorded," +
        "coding\n" +
        "type,sourceid, text,shortText,deduplicationKey was null ")
      Log.d(TAG, "error creating Condition instance\n one of id," +
        "resourceType," +
        "dateRecorded," +
        "coding\n" +
        "type,sourceid, text,shortText,deduplicationKey was null")
      return null
    }


    // The argument after emrProvider is always null.
    val condition = Condition(
        id,
      sourceId,
      status,
      verificationStatus,
      resourceType,
      dateRecorded,
      onsetDate,
      period,
      emrProvider,
      null,
      coding,
      type,
      text,
      shortText,
      deduplicationKey,
      warnings, medlineLookup
    )

    if (api.isVerbose()) {
      Log.d("verbose","created condition")

      Log.d(TAG, "created condition")
    }
    return condition
    }
  }
