/*
 * Turns a server response of coded entries into health objects and appends them to the health data
 * held by the Api. The method first converts each NPI provider into an output provider, then walks
 * every entry under the response's "codes" object, maps its id back to a source JSON record in the
 * caller's map, and hands the pair to the factory chosen by the entry's type. Results land in
 * api.healthData.healthObjects in the order they are produced, except observations, which go
 * through api.addTemplateDataToObservation. Nothing is cleared first, so repeated calls keep
 * appending to the same list.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.unitedhealthcare.factories.ConditionFactory
import com.valdanix.android.hxservices.unitedhealthcare.factories.ImmunizationBuilder
import com.valdanix.android.hxservices.unitedhealthcare.factories.MedicationFactory
import com.valdanix.android.hxservices.unitedhealthcare.factories.NpiProviderFactory
import com.valdanix.android.hxservices.unitedhealthcare.factories.ObservationFactory
import com.valdanix.android.hxservices.unitedhealthcare.factories.ProcedureFactory
import com.valdanix.android.hxservices.unitedhealthcare.factories.ProviderFactory
import com.valdanix.ibb.database.NpiProvider
import org.json.JSONObject

/**
 * Keeps no state of its own beyond the Api, whose health data every branch of the parser writes
 * into.
 */
class HealthObjectBuilder(val api: Api) {
    companion object {
        /**
         * Tag for the Log.d calls; each verbose message is logged twice, once under the literal
         * tag "verbose" with this tag prefixed and once under this tag.
         */
        val TAG = "HealthObjectBuilder"
    }

    /**
     * Returns nothing; its only effect is the objects appended to api.healthData.healthObjects.
     * The "codes" lookup, each entry's getJSONObject and its "id" read sit outside the try block,
     * so a missing "codes" object, a non-object entry or an entry without "id" throws out of the
     * method and stops the remaining keys, while later failures skip only that one entry.
     */
    @Suppress("LocalVariableName")
    fun parseToHealthObjects(
        labTemplate: JSONObject?,
        responseJsonObj: JSONObject,
        originalMap: Map<String, JSONObject>,
        providerList: List<NpiProvider>,
        careService: CareService
    ) {
        // The container addTemplateDataToObservation adds the observations to: the same health
        // data that the other branches append to.
        val healthData = api.healthData
        if (api.isVerbose) {
            Log.d("verbose", "$TAG parseToHealthObjects")
            Log.d(TAG, " parseToHealthObjects")
        }
        // Throws JSONException when the response has no "codes" object, and in that case not even
        // the providers below get added.
        val codesJsonObj = responseJsonObj.getJSONObject("codes")
        if (api.isVerbose) {
            Log.d("verbose", "$TAG finding keys in map")
            Log.d(TAG, " finding keys in map")
        }
        // Each key name is used only to fetch its entry; the entry's own "id" field, not the key,
        // is what gets matched against originalMap.
        val keys = codesJsonObj.keys()
        if (api.isVerbose) {
            Log.d("verbose", "$TAG finding keys")
            Log.d(TAG, " finding keys")
        }
        // Providers are added before any coded entry, so they come first among the objects this
        // call appends; an NpiProvider for which ProviderFactory returns null is left out.
        providerList.forEach { npiProvider ->
            NpiProviderFactory().create(npiProvider).let { outputProvider ->
                ProviderFactory(api).create(outputProvider)?.let {
                    api.healthData.healthObjects.add(it)
                }
            }
        }

        while (keys.hasNext()) {
            val key = keys.next()
            if (api.isVerbose) {
                Log.d("verbose", "$TAG  key=$key")
                Log.d(TAG, " key=$key")
            }
            // Throws if the value under this key is not a JSON object, and since this is outside
            // the try it ends the whole loop.
            val codeJsonObject = codesJsonObj.getJSONObject(key)
            if (api.isVerbose) {
                Log.d("verbose", "$TAG  key=$key")
                Log.d(TAG, " key=$key")
            }
            if (api.isVerbose) {
                Log.d("verbose", "$TAG finding id")
                Log.d(TAG, " finding id")
            }
            val id = codeJsonObject.getString("id")
            if (api.isVerbose) {
                Log.d("verbose", "$TAG originalId =$id")
                Log.d(TAG, " originalId = $id")
            }
            // From here on a missing "resourceType", a throwing factory or a failed cast only
            // loses this entry: the catch below logs it when verbose and the loop moves on to the
            // next key.
            try {
                @Suppress("LocalVariableName") // _seq_
                val _seq_index = id.indexOf("_seq_")
                val originalId =
                    if (_seq_index != -1) {
                        val sequence = id.substring(_seq_index + "_seq_".length)
                        id.subSequence(0, _seq_index).toString()
                    } else id
                // Ids whose base is not in originalMap produce nothing, so the caller's map
                // decides which entries can yield output.
                if (originalMap.containsKey(originalId)) {

                    if (api.isVerbose) { Log.d("verbose", "$TAG finding type"); Log.d(TAG, " finding type") }
                    // Non-null here because containsKey just passed and the map's value type is
                    // non-nullable.
                    val originalJSONObject = originalMap[originalId]!!
                    // Entries without a "type" field produce nothing and are only logged in
                    // verbose mode.
                    if (codeJsonObject.has("type")) {
                        var type = codeJsonObject.getString("type")

                        // The source record overrides the entry's type: any record whose
                        // resourceType is "Procedure" is routed by the literal "procedure",
                        // whatever the entry said. getString throws when resourceType is absent,
                        // which the catch turns into a skipped entry.
                        if (originalJSONObject.getString("resourceType") == "Procedure") {
                            type = "procedure"
                        }

                        // Types are compared with == against the constants, so matching is exact
                        // and case-sensitive, and the first matching branch wins.
                        if (type == OutputModelConstants.condition) {
                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.condition + "  found " +
                                    "calling ConditionBuilder(api).create() for id=$id")
                                Log.d(TAG, OutputModelConstants.condition + "  found calling ConditionBuilder(api).create() for id=$id")
                            }
                            // A null from the factory is not treated as an error: the elvis branch
                            // only logs that the entry was targeted but nothing was created.
                            ConditionFactory(api).create(originalJSONObject, codeJsonObject, providerList)?.let { c ->
                                if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.condition + "  added to healthObject id=$id"); Log.d(TAG,
                                    OutputModelConstants.condition + " added to healthObject id=" +
                                    id
                                ) }
                                api.healthData.healthObjects.add(c)
                            }?:kotlin.run{
                                if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$id")
                                    Log.d(TAG, OutputModelConstants.condition + " was targeted but the healthObject could not be created id=" + id )
                                }
                            }
                        } else if (type == OutputModelConstants.medication) {
                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.medication + "  found " +
                                    "calling MedicationBuilder(api).create() for id=$id")
                                Log.d(TAG, OutputModelConstants.medication + "  found " +
                                        "calling MedicationBuilder(api).create() for id=$id")
                            }

                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.medication + "  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, OutputModelConstants.medication + "  codesJsonObj=$codesJsonObj")
                            }

                            // Medication is the only branch that receives careService, alongside
                            // the original record, the entry and the provider list.
                            MedicationFactory(api).create(originalJSONObject, codeJsonObject, providerList, careService )?.let { m ->
                                if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.medication + "  added to healthObject id=$id"); Log.d(TAG,
                                    OutputModelConstants.medication + " added to healthObject id=" +
                                    id
                                ) }
                                api.healthData.healthObjects.add(m)
                            }?:kotlin.run{
                                if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.medication + "  was targeted but the healthObject could not be created id=$id")
                                    Log.d(TAG, OutputModelConstants.medication + " was targeted but the healthObject could not be created id=" + id )
                                }
                            }
                        }

                        else if (type == OutputModelConstants.allergy) {
                            // Allergy entries reach only logging here, so they add nothing to the
                            // health data.
                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=$id");Log.d(TAG,
                                    OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=" + id) }

                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.allergy + "  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, OutputModelConstants.allergy + "  codesJsonObj=$codesJsonObj")
                            }


                        } else if (type == CommonConstants.procedure) {
                            if (api.isVerbose) { Log.d("verbose", TAG + CommonConstants.procedure +"  found calling ProcedureBuilder(api).create() for id=$id");Log.d(TAG,
                                CommonConstants.procedure +"  found calling ProcedureBuilder(api).create() for id=" + id) }

                            if (api.isVerbose) { Log.d("verbose", TAG + CommonConstants.procedure  +"  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, CommonConstants.procedure  +"  codesJsonObj=$codesJsonObj")
                            }

                            // Procedures, including entries rerouted by the resourceType check,
                            // are built with createOld from the original record and the entry
                            // alone, without the provider list.
                            ProcedureFactory(api).createOld(originalJSONObject, codeJsonObject)?.let { p->
                                if (api.isVerbose) { Log.d("verbose", TAG + CommonConstants.procedure + "  added to healthObject id=$id"); Log.d(TAG,
                                    CommonConstants.procedure + " added to healthObject id=" +
                                    id
                                ) }
                                api.healthData.healthObjects.add(p)
                            }?:kotlin.run{
                                if (api.isVerbose) { Log.d("verbose", TAG + CommonConstants.procedure + "  was targeted but the healthObject could not be created id=$id")
                                    Log.d(TAG, OutputModelConstants.allergy + " was targeted but the healthObject could not be created id=" + id )
                                }
                            }

                        } else if (type == OutputModelConstants.provider) { //these types are skipped
                            // Provider objects come from providerList at the top of the method, so
                            // entries of this type only log.
                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.provider + "  found calling ImmunizationBuilder(api).create() for id=$id") ;Log.d(TAG,
                                OutputModelConstants.medication + "  found calling ImmunizationBuilder(api).create() for id=" + id) }

                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.provider + "  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, OutputModelConstants.provider + "  codesJsonObj=$codesJsonObj")
                            }
                        } else if (type == OutputModelConstants.immunization) {
                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.medication + "  found calling ImmunizationBuilder(api).create() for id=$id")
                                Log.d(TAG,
                                        OutputModelConstants.medication + "  found calling ImmunizationBuilder(api).create() for id=" + id)
                            }

                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.immunization + "  codesJsonObj=$codesJsonObj")
                                Log.d(TAG, OutputModelConstants.immunization + "  codesJsonObj=$codesJsonObj")
                            }

                            // Receives the same three arguments as the condition factory; a null
                            // return is logged and the entry is skipped.
                            val hxObject = ImmunizationBuilder(api).create(originalJSONObject, codeJsonObject, providerList)

                            if (hxObject != null) {
                                if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.immunization + "  added to healthObject id=" + id)
                                    Log.d(TAG,
                                            OutputModelConstants.immunization + " added to healthObject id=" + id)
                                }

                                api.healthData.healthObjects.add(hxObject)
                            } else {
                                if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.immunization + "  was targeted but the healthObject could not be created id=$id")
                                    Log.d(TAG,
                                            OutputModelConstants.immunization + " was targeted but the healthObject could not be created id=" + id)
                                }

                            }
                        } else if (type == OutputModelConstants.observation) { //observations are triggered
                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.allergy + "  found calling ObservationBuilder(api).create() for id=$id") ;Log.d(TAG,
                                OutputModelConstants.observation + "  found calling ObservationBuilder(api).create() for id=" + id) }

                            if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.observation + "  codesJsonObj=$codesJsonObj")
                                ;Log.d(TAG, OutputModelConstants.observation + "  codesJsonObj=$codesJsonObj") }
                            // Unlike the other branches, the observation is not added to
                            // healthObjects here; it is handed to api.addTemplateDataToObservation
                            // with the full id, suffix included, together with healthData.
                            val hxObject = ObservationFactory(api).create(originalJSONObject, codeJsonObject)


                            // The cast throws ClassCastException if the factory returns some other
                            // HealthObject type, and the catch then drops the entry.
                            if (hxObject != null) {
                                (hxObject as Observation).also { observation ->

                                    api.addTemplateDataToObservation(
                                        id,
                                        observation,
                                        healthData
                                    )
                                }

                            } else {
                                if (api.isVerbose) { Log.d("verbose", TAG + OutputModelConstants.observation + "  was targeted but the healthObject could not be created id=$id")
                                    Log.d(TAG,
                                            OutputModelConstants.observation + " was targeted but the healthObject could not be created id=" + id)
                                }

                            }
                        } else {
                            // Any other type string ends up here and is skipped with a verbose log
                            // only.
                            if (api.isVerbose) { Log.d(
                                "verbose",
                                "$TAG" + ", type not implemented yet $type, skipping this id for output $id"
                            )
                                Log.d(TAG, ", type not implemented yet $type, skipping this id for output $id")
                            }
                        }
                    } else {
                        if (api.isVerbose) { Log.d("verbose", "$TAG type not found inside object from server$codeJsonObject, skipping this id!")
                            Log.d(TAG, "type not found inside object from server$codeJsonObject, skippping this id!")
                        }
                    }
                } else {
                    if (api.isVerbose) { Log.d("verbose", "$TAG originalMap does not contain id=$id meaning this id is skipped for output")
                        Log.d(TAG, "original Map does not containg id=$id meaning this id is skipped for output")
                    }
                }
            } catch (e: Exception) {
                // Exceptions are logged only in verbose mode and otherwise swallowed, so a failing
                // entry leaves no trace in the health data and processing continues with the next
                // key.
                if (api.isVerbose) { Log.d("verbose", "$TAG" + "Exception " + e.message)
                    Log.d(TAG, "Exceptoin " + e.message)
                }
            }
        }
    }
}
