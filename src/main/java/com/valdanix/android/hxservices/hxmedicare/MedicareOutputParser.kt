/*
 * Merges per-id server results into the "healthObjects" JSON array held by the api's data manager,
 * and turns raw JSON into health objects through the condition, procedure, allergy and
 * immunization factories. applyUpdatedServerCodesToCommoneHealthCareObjects walks the array and
 * finds server data by each entry's "id". Depending on what that data holds, it either applies a
 * type through FhirR2Utils or copies coding, type and decoded fields onto the entry, then clears
 * "deleteArray" values and writes the entry back. The handle methods build an object with a fresh
 * factory and append it to api.getHealthData().healthObjects. utils is set during construction
 * from the same api, so it is ready before any method runs.
 */
package com.valdanix.android.hxservices.hxmedicare

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.common.factories.AllergyIntoleranceFactory
import com.valdanix.android.hxservices.common.factories.ConditionFactory
import com.valdanix.android.hxservices.common.factories.ImmunizationFactory
import com.valdanix.android.hxservices.common.factories.ProcedureFactory
import com.valdanix.android.hxservices.deleteArrayValues
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

/**
 * Every method reads api when it runs, so reassigning it affects later calls, but utils keeps the
 * Api it was built with at construction.
 */
class MedicareOutputParser constructor(var api: Api) {
    private val TAG = "MedicareOutputParser"

    /**
     * serverResponseCodes is keyed by health object id, and each value is expected to be an object
     * with "type" and "coding" and an optional "decodedObject". The array entries are changed in
     * place.
     */
    fun applyUpdatedServerCodesToCommoneHealthCareObjects(serverResponseCodes: JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose","applyUpdatedServerCodesToCommoneHealthCareObjects()")
            Log.d(TAG,"applyUpdatedServerCodesToCommoneHealthCareObjects()")
        }
        api.getInternalDataManager()
        val healthObjects = api.getDataManager().getJSONArray("healthObjects")
        // The upper bound is read once before the loop. An empty array gives -1 and skips the loop.
        val len = healthObjects.length() - 1
        if (len >= 0) {
            for (i in 0..len) {
                if (api.isVerbose) {
                    Log.d("verbose","MedicareOutputParser() looping()")
                    Log.d(TAG,"looping()")
                }
                val originalObject = healthObjects.getJSONObject(i)
                if (api.isVerbose) {
                    Log.d("verbose","originalObject=" + originalObject)
                    Log.d(TAG,"originalObject=" + originalObject)
                }
                // getString throws JSONException if an entry has no "id". That ends the whole
                // loop, and entries before it stay updated.
                val id = originalObject.getString("id")
                // Ids the server did not return only get applyType and skip the deleteArray
                // cleanup and write-back below.
                if (!serverResponseCodes.has(id)) {
                    if (api.isVerbose) {
                        Log.d("verbose","serverResponseCodes id is null skipping " + serverResponseCodes)
                        Log.d(TAG,"serverResponseCodes id is null skipping " + serverResponseCodes)
                    }

                    utils.applyType(originalObject)

                    continue
                }
                val serverData = serverResponseCodes.getJSONObject(id)
                if (serverData == null) {
                    continue
                }
                // Without "type" the entry only gets applyType. Without "coding" it is left as it
                // is, and applyType is not called.
                if (!serverData.has("type")) {
                    utils.applyType(originalObject)
                    continue
                }
                if (!serverData.has("coding")) {
                    continue
                }
                // The server's type is captured before the writes below, so the later comparison
                // uses the server's value and not whatever those writes leave under "type".
                val dataType = serverData.getString("type")

                if (api.isVerbose) {
                    Log.d("verbose","type=" + dataType)
                    Log.d(TAG,"type=" + dataType)
                }
                if (api.isVerbose) {
                    Log.d("verbose",TAG + "checking resourceType")
                    Log.d(TAG,"checking resourceType")
                }
                // This check only logs. The branch below does the work.
                if (!originalObject.has("resourceType")) {
                    if (api.isVerbose) {
                        Log.d("verbose",TAG + "no resourceType for id=" + id)
                        Log.d(TAG,"no resourceType for id=" + id)
                    }
                }
                if (originalObject.has("resourceType")) {
                    val resourceType = originalObject.getString("resourceType")
                    // Only the exact lowercase "observation" matches. The old "component" is
                    // removed first so none of it remains beside what putObject writes.
                    if (resourceType == "observation") {

                        originalObject.remove("component")
                        originalObject.putObject("component",serverData)
                    }
                }
                originalObject.putObject("coding",serverData)

                originalObject.putValue("type",serverData)

                // Kotlin == calls equals, so decoded fields are copied only when the entry's
                // "type" is now a value equal to the server's type string; for example,
                // "Condition" against "Condition" matches. get throws if "type" is absent.
                if (originalObject.get("type") == dataType) {
                    if (api.isVerbose) {
                        Log.d("verbose","matched type=" + dataType)
                    }
                    if (serverData.has("decodedObject")) {
                        val decodedObject = serverData.getJSONObject("decodedObject")

                        // The whole decodedObject is passed here, not just its "medlineLookup"
                        // value.
                        if (decodedObject.has("medlineLookup")) {
                            originalObject.putObject("medlineLookup",decodedObject)
                        }

                        if (api.isVerbose) {
                            Log.d("verbose","server has decodedObject " + decodedObject)
                            Log.d(TAG,"server has decodedObject " + decodedObject)
                        }

                        // This copy runs after the earlier writes, so any key it copies overwrites
                        // what they stored under the same name; for example, a decoded "type"
                        // replaces the entry's type.
                        val decodedObjectIter = decodedObject.keys()
                        while (decodedObjectIter.hasNext()) {
                            val key = decodedObjectIter.next()
                            originalObject.put(key, decodedObject.get(key))
                        }
                    }

                }
                if (api.isVerbose) {
                    Log.d("verbose","checking to delete deleteArray ")
                    Log.d(TAG,"checking to delete deleteArray ")
                    // The deleteArray contents are only logged in verbose mode. The deletion
                    // itself happens unconditionally below.
                    if (originalObject.has("deleteArray")) {
                        val arr = originalObject.getJSONArray("deleteArray")
                        Log.d("verbose",arr.toString())
                        Log.d(TAG,arr.toString())
                    }
                }


                   // This runs for every entry that reaches this point, whether or not verbose
                   // logging is on.
                   originalObject.deleteArrayValues("deleteArray")
                   // The merged object is written back at index i.
                   healthObjects.put(i, originalObject)

            }
        }

        if (api.isVerbose) {
            Log.d("verbose"," end applyUpdatedServerCodesToCommoneHealthCareObjects()")
        }
    }


    /**
     * Adds the factory result to the health data, or, in verbose mode, logs the raw input under
     * "notfound" if the factory returns null. The other handle methods follow the same pattern
     * with their own factory.
     */
    fun handleCondition(obj:JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose",TAG + "   handleCondition()")
            Log.d(TAG,TAG + "   handleCondition()")
        }
        // A new factory is built on every call, and nothing is cached between calls.
        val factory = ConditionFactory(api)
        val healthObject = factory.create(obj)
        if (healthObject != null) {
            if (api.isVerbose) {

                Log.d("verbose",TAG+"handleCondition() adding to healhObjects " + healthObject)
                Log.d(TAG,TAG+"handleCondition() adding to healhObjects " + healthObject )
            }
            // Nothing checks for duplicates, so handling the same input twice adds two objects.
            api.getHealthData().healthObjects.add(healthObject)
        } else if (api.isVerbose) {

            // A separate "notfound" tag keeps inputs the factory rejected apart from the general
            // verbose log.
            Log.d("notfound",obj.toString())
        }
    }
    fun handleProcedure(obj:JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose",TAG + "   handleProcedure()")
            Log.d(TAG,TAG + "   handleProcedure()")
        }
        val factory = ProcedureFactory(api)
        val healthObject = factory.create(obj)
        if (healthObject != null) {
            if (api.isVerbose) {

                Log.d("verbose",TAG+"handleProcedure() adding to healhObjects " + healthObject)
                Log.d(TAG,TAG+"handleProcedure() adding to healhObjects " + healthObject )
            }
            api.getHealthData().healthObjects.add(healthObject)
        } else if (api.isVerbose) {

            Log.d("notfound",obj.toString())

        }
    }
    fun handleAllergy(obj:JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose",TAG + "   handleAllergy()")
            Log.d(TAG,TAG + "   handleAllergy()")
        }
        val factory = AllergyIntoleranceFactory(api)
        val healthObject = factory.create(obj)
        if (healthObject != null) {
            if (api.isVerbose) {

                Log.d("verbose",TAG+"handleAllergy() adding to healhObjects " + healthObject)
                Log.d(TAG,TAG+"handleAllergy() adding to healhObjects " + healthObject )
            }
            api.getHealthData().healthObjects.add(healthObject)
        } else if (api.isVerbose) {
            Log.d("notfound",obj.toString())
        }
    }
    fun handleImmunization(obj:JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose",TAG + "   handleImmunization()")
            Log.d(TAG,TAG + "   handleImmunization()")
        }
        val factory = ImmunizationFactory(api)
        val healthObject = factory.create(obj)
        if (healthObject != null) {
            if (api.isVerbose) {

                Log.d("verbose",TAG+"handleImmunization() adding to healhObjects " + healthObject)
                Log.d(TAG,TAG+"handleImmunization() adding to healhObjects " + healthObject )
            }
            api.getHealthData().healthObjects.add(healthObject)
        } else if (api.isVerbose) {
            Log.d("notfound",obj.toString())
        }
    }


    /**
     * lateinit, but it is always assigned in init, so it is set once the constructor returns.
     */
    lateinit var utils: FhirR2Utils

    init {
        utils = FhirR2Utils(api)
    }
}
