/*
 * Turns one FHIR resource JSON into condition entries. handle() makes one condition entry per
 * usable diagnosis, stores it in the "codes" object of internalDataManager and records the source
 * resource in originalMap. parseCodes() runs FhirR2ConditionParser on the same resource, appends
 * the result to "healthObjects" in dataManager and stores a reduced copy in "codes". Both methods
 * write into the same "codes" object, each under its own keys.
 */
package com.valdanix.android.hxservices.fhirr4.handlers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2ConditionParser
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONObject

class FhirR4ConditionHandler(
   val api: Api,
   val resource: JSONObject,
   val originalMap: MutableMap<String, JSONObject>
) {

   private var TAG = FhirR4ConditionHandler::class.java.simpleName

   fun handle() {
      if (api.isVerbose()) {
         Log.d("verbose", "FhirR2ConditionHandler()")
         Log.d(TAG, "FhirR2ConditionHandler()")
      }
      // The resource must contain the diagnosis array, because getJSONArray throws when the key is
      // absent; this read happens before the id check.
      val diagnosisArr = resource.getJSONArray(OutputModelConstants.diagnosis)
      if (!resource.has(OutputModelConstants.id)) {
         return
      }

      val resourceId = resource.getString(OutputModelConstants.id)
      for (j in 0 until diagnosisArr.length()) {
         val diagnosis = diagnosisArr.getJSONObject(j)
         // A diagnosis needs both a codeable concept and a sequence, or it produces no entry.
         if ((!diagnosis.has("diagnosisCodeableConcept")) || (!diagnosis.has(OutputModelConstants.sequence))) {
            continue
         }
         val sequence = diagnosis.getString(OutputModelConstants.sequence)
         val diagnosisTemp = diagnosis.getJSONObject("diagnosisCodeableConcept")

         // One condition entry per diagnosis, keyed by resource id and diagnosis sequence
         val condition = JSONObject()
         // For example, resource id "abc" with sequence 2 gives "abc_condition_2", so a repeated
         // sequence overwrites the earlier entry.
         val conditionId = resourceId + "_condition_" + sequence
         condition.put(OutputModelConstants.id, conditionId)
         condition.put("original_id", resourceId)
         condition.put("type", OutputModelConstants.condition)
         // A diagnosis without a coding array is dropped silently.
         if (diagnosisTemp.has("coding")) {
            val coding = diagnosisTemp.getJSONArray("coding")
            condition.put(OutputModelConstants.coding, coding)
            val codeObject = JSONObject()
            codeObject.put(OutputModelConstants.coding, coding)
            condition.put(OutputModelConstants.code, codeObject)
            condition.put("type_hint", "condition")
            api.internalDataManager.getJSONObject("codes").put(conditionId, condition)
            // Each generated id maps back to the whole source resource, so several ids can share
            // one resource object.
            originalMap[conditionId] = resource
         }
      }
   }

   fun parseCodes() {
      if (api.isVerbose()) {
         Log.d("verbose", "FhirR2ConditionHandler parseCodes()")
         Log.d(TAG, "FhirR2ConditionHandler parseCodes()")
      }
      val result = FhirR2ConditionParser(api).parse(resource)
      // A null parse result leaves both data managers unchanged.
      if (result != null) {
         if (api.isVerbose()) {
            Log.d("verbose", result.toString())
            Log.d(TAG, "result=$result")
         }
         // A result without an id is added to neither "healthObjects" nor "codes".
         if (!result.has("id")) {
            if (api.isVerbose()) {
               Log.d("verbose", "no id in resource $resource")
               Log.d(TAG, "no id in resource $resource")
            }
            return
         }
         api.dataManager.getJSONArray("healthObjects").put(result)
         // Reduced copy of the parsed condition for the web side
         val webObject = JSONObject()
         if (api.isVerbose()) {
            Log.d("verbose", "building object for the web $resource")
            Log.d(TAG, "building object for the web $resource")
         }
         webObject.putValue("id", result)
         webObject.putObject("code", result)
         webObject.putValue("resourceType", result)
         if (api.isVerbose()) {
            Log.d("verbose", "sending to Web $webObject")
            Log.d(TAG, "sending to Web $webObject")
         }
         // The web copy is keyed by the parsed id in "codes", so a later resource with the same
         // id replaces it.
         api.internalDataManager.getJSONObject("codes").put(result.getString("id"), webObject)
      }
   }
}
