/*
 * Parses one FHIR resource with FhirR2ConditionParser and files the result twice: appended to a
 * healthObjects array, and wrapped in a smaller web object stored in a codes map under the result
 * id. handle picks those stores from emrKey and records the raw resource in originalMap.
 * parseCodes always uses the default api stores and adds neither a type_hint nor an originalMap
 * entry. Both return without storing anything when the parser gives null or the result has no id.
 */
package com.valdanix.android.hxservices.humana.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2ConditionParser
import com.valdanix.android.hxservices.public_models.common.ProgressListener

import org.json.JSONObject

/**
 * originalMap is the caller's map, which handle fills with raw resources keyed by condition id.
 */
class ConditionHandler(val emrKey: Int, val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>) {
  private var TAG = "ConditionHandler"

  fun handle() {

    if (api.isVerbose) {
      Log.d("verbose", "FhirR2ConditionHandler()")
      Log.d(TAG, "FhirR2ConditionHandler()")
    }

    val parser = FhirR2ConditionParser(api)
    var result = parser.parse(resource)
    if (result == null) return
    if (api.isVerbose) {
      Log.d("verbose", "$result")
      Log.d(TAG, "result=$result")
    }
    // The id check runs before any store is touched, so a rejected resource leaves no partial
    // entry.
    if (!result.has("id")) {
      if (api.isVerbose) {
        Log.d("verbose", "no id in resource $resource")
        Log.d(TAG, "no id in resource $resource")
      }
      return
    }

    // The default stores are read for every emrKey and replaced only for the Humana or Epic keys;
    // any other key keeps the defaults.
    var healthObjects = api.dataManager.getJSONArray("healthObjects")
    var codes = api.internalDataManager.getJSONObject("codes")
    if (emrKey == ProgressListener.keyHumana) {
      healthObjects = api.humanaApi.dataManager.getJSONArray("healthObjects")
      codes = api.humanaApi.codesDataManager.getJSONObject("codes")
    } else if (emrKey == ProgressListener.keyEpic) {
      healthObjects = api.epicApi.dataManager.getJSONArray("healthObjects")
      codes = api.epicApi.codesDataManager.getJSONObject("codes")
    }

    // The parsed result is appended as is; the web object below is a separate, reduced copy.
    healthObjects.put(result)

    // object for the web, stored in codes under the result id
    val webObject = JSONObject()

    if (api.isVerbose) {
      Log.d("verbose", "building object for the web $resource")
      Log.d(TAG, "building object for the web $resource")
    }

    val id = result.getString("id")
    webObject.put("id", id)

    // A repeated id replaces the raw resource stored earlier under that id.
    originalMap.put(id, resource)

    webObject.putObject("code", result)
    webObject.putValue("resourceType", result)
    // type_hint is set only on this path, not in parseCodes.
    webObject.put("type_hint", "condition")

    if (api.isVerbose) {
      Log.d("verbose", "sending to Web " + webObject)
      Log.d(TAG, "sending to Web " + webObject)
    }

    // Because codes is keyed by id, a later condition with the same id replaces the earlier web
    // object.
    codes.put(result.getString("id"), webObject)

  }

  /**
   * Same flow as handle, minus the emrKey store selection, type_hint and originalMap entry.
   */
  fun parseCodes() {

    if (api.isVerbose) {
      Log.d("verbose", "FhirR2ConditionHandler parseCodes()")
      Log.d(TAG, "FhirR2ConditionHandler parseCodes()")
    }
    val parser = FhirR2ConditionParser(api)
    var result = parser.parse(resource)
    if (result == null) return
    if (api.isVerbose) {
      Log.d("verbose", "$result")
      Log.d(TAG, "result=$result")
    }
    if (!result.has("id")) {
      if (api.isVerbose) {
        Log.d("verbose", "no id in resource $resource")
        Log.d(TAG, "no id in resource $resource")
      }
      return
    }

    // These stores are used whatever emrKey holds.
    var healthObjects = api.dataManager.getJSONArray("healthObjects")
    var codes = api.internalDataManager.getJSONObject("codes")


    healthObjects.put(result)

    // object for the web, stored under the result id
    val webObject = JSONObject()

    if (api.isVerbose) {
      Log.d("verbose", "building object for the web $resource")
      Log.d(TAG, "building object for the web $resource")
    }


    webObject.putValue("id", result)
    webObject.putObject("code", result)
    webObject.putValue("resourceType", result)

    if (api.isVerbose) {
      Log.d("verbose", "sending to Web " + webObject)
      Log.d(TAG, "sending to Web " + webObject)
    }

    codes.put(result.getString("id"), webObject)

  }
}
