/*
 * Merges server-returned codes into the health objects stored under "healthObjects" in
 * api.dataManager, then turns those objects into HealthObject entries in api.healthData.
 * applyUpdatedServerCodesToCommoneHealthCareObjects matches each stored object to an entry of the
 * response's "codes" object by its "id" and rewrites it in place. When there is no id, no match or
 * no "type", it falls back to utils.applyType. buildHealthData then dispatches each stored object
 * on its "type" value, and only the allergy branch adds anything to api.healthData.healthObjects.
 * Both methods walk the same array, so changes from the code update reach buildHealthData only if
 * the update runs first.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.common.factories.AllergyIntoleranceFactory
import com.valdanix.android.hxservices.deleteArrayValues
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import org.json.JSONException
import org.json.JSONObject

/**
 * utils is built in init from the same api passed to the constructor, so every applyType fallback
 * works against the Api whose data this parser reads.
 */
class LighthouseOutputParser(var api: Api) {

    private val TAG = "LighthouseOutputParser"
    lateinit var utils: FhirR2Utils


    init {
        utils = FhirR2Utils(api)
    }

    @Throws(JSONException::class)
    fun applyUpdatedServerCodesToCommoneHealthCareObjects(serverResponseCodes: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "applyUpdatedServerCodesToCommoneHealthCareObjects()")
            Log.d(TAG, "applyUpdatedServerCodesToCommoneHealthCareObjects()")
        }
        val healthObjects = api.dataManager.getJSONArray("healthObjects")
        // numHealthObjects is the last index, not a count: an array of 3 gives 2 and the loop
        // visits 0, 1 and 2, while an empty array gives -1 and no object is visited.
        val numHealthObjects = healthObjects.length() - 1

        if (numHealthObjects < 0) {
        } else {

            for (i in 0..numHealthObjects) {
                if (api.isVerbose()) {
                    Log.d("verbose", "$TAG looping()")
                    Log.d(TAG, "looping()")
                }


                // originalObject is updated in place and never written back, so the changes below
                // reach later readers only through the object the array already holds.
                val originalObject = healthObjects.getJSONObject(i)
                var serverResponseObject: JSONObject?
                if (api.isVerbose()) {
                    Log.d("verbose", "originalObject=$originalObject")
                    Log.d(TAG, "originalObject=$originalObject")
                }
                // An object without "id" cannot be matched to a server entry and goes straight to
                // utils.applyType further down.
                if (originalObject.has("id")) {
                    val originalId = originalObject.getString("id")

                    // A response with no "codes" key makes getJSONObject throw JSONException,
                    // which leaves this method and reaches the caller as its @Throws declares.
                    val codes = serverResponseCodes.getJSONObject("codes")
                    if (codes.has(originalId)) {
                        serverResponseObject = codes.getJSONObject(originalId)

                        if (serverResponseObject != null) {
                            // Without "type" the server entry is not merged and applyType is used
                            // instead; with "type" but no "coding" the object is left as it was.
                            if (serverResponseObject.has("type")) {
                                if (api.isVerbose()) {
                                    Log.d(TAG, "serverResponseCodes id is null skipping $codes")
                                }
                                if (serverResponseObject.has("coding")) {
                                    // The server's type string is read here, before putValue
                                    // writes "type" onto originalObject, so the later comparison
                                    // has a fixed value to test against.
                                    val type = serverResponseObject.getString("type")
                                    if (api.isVerbose()) {
                                        Log.d("verbose", "type=$type")
                                        Log.d(TAG, "type=$type")
                                    }
                                    if (api.isVerbose()) {
                                        Log.d("verbose", "${TAG}checking resourceType")
                                        Log.d(TAG, "checking resourceType")
                                    }
                                    if (!originalObject.has("resourceType")) {
                                        if (api.isVerbose()) {
                                            Log.d("verbose", "${TAG}no resourceType for id=$originalId")
                                            Log.d(TAG, "no resourceType for id=$originalId")
                                        }
                                    }
                                    if(originalObject.has("resourceType")) {
                                        // The match ignores case, so both "Observation" and
                                        // "observation" get their "component" replaced.
                                        if (originalObject.getString("resourceType").equals("observation", ignoreCase = true)) {
                                            originalObject.remove("component")
                                            originalObject.putObject(
                                                "component",
                                                serverResponseObject
                                            )
                                        }
                                    }
                                    // coding and type are written after any observation component,
                                    // so they apply to every resourceType, not only observations.
                                    originalObject.putObject("coding", serverResponseObject)
                                    originalObject.putValue("type", serverResponseObject)
                                    // The decodedObject merge runs only when originalObject's
                                    // "type" now equals the server's string; JSONObject.get throws
                                    // JSONException if "type" is absent at this point.
                                    if (originalObject.get("type") == type) {
                                        if (api.isVerbose()) {
                                            Log.d("verbose", "matched type=$type")
                                        }
                                        if (serverResponseObject.has("decodedObject")) {
                                            val decodedObject = serverResponseObject.getJSONObject(
                                                "decodedObject"
                                            )
                                            if(decodedObject.has("medlineLookup")) {
                                                originalObject.putObject("medlineLookup", decodedObject)
                                            }
                                            if (api.isVerbose()) {
                                                Log.d(
                                                    "verbose",
                                                    "server has decodedObject $decodedObject"
                                                )
                                                Log.d(TAG, "server has decodedObject $decodedObject")
                                            }

                                            // Each key of decodedObject overwrites the same key on
                                            // originalObject. This loop runs after the
                                            // medlineLookup step, so a "medlineLookup" key inside
                                            // decodedObject replaces what putObject wrote there.
                                            val iterator = decodedObject.keys()
                                            while (iterator.hasNext()) {
                                                val key = iterator.next()
                                                originalObject.put(key, decodedObject[key])
                                            }

                                        }
                                    }
                                    // This block only logs the array; the deleteArrayValues call
                                    // below runs whether or not verbose mode is on.
                                    if (api.isVerbose()) {
                                        Log.d("verbose", "checking to delete deleteArray ")
                                        Log.d(TAG, "checking to delete deleteArray ")
                                        if (originalObject.has("deleteArray")) {
                                            val deleteArray = originalObject.getJSONArray(
                                                "deleteArray"
                                            )
                                            Log.d("verbose", deleteArray.toString())
                                            Log.d(TAG, deleteArray.toString())

                                        }
                                    }
                                    // Runs for every object that reached the merge path, including
                                    // those whose type did not match.
                                    originalObject.deleteArrayValues("deleteArray")
                                }
                            } else {
                                utils.applyType(originalObject)
                            }
                        }
                    } else {
                        if (api.isVerbose()) {
                            Log.d("verbose", "serverResponseCodes id is null skipping $codes")
                            Log.d(TAG, "serverResponseCodes id is null skipping $codes")
                        }
                        // The id is known but the server sent nothing for it, so the object keeps
                        // its own data apart from what applyType does.
                        utils.applyType(originalObject)
                    }


                } else {
                    if (api.isVerbose()) {
                        Log.d("verbose", "originalObject id is null skipping $originalObject")
                        Log.d(TAG, "originalObject id is null skipping $originalObject")
                    }
                    utils.applyType(originalObject)
                }


                // Leaving at the last index ends the loop where the 0..numHealthObjects range also
                // ends, so every object is still visited once.
                if(i == numHealthObjects) {
                    break
                }
            }

        }

        if (api.isVerbose()) {
            Log.d("verbose", " end applyUpdatedServerCodesToCommoneHealthCareObjects()")
        }
    }

    @Throws(JSONException::class)
    fun buildHealthData() {
        if (api.isVerbose()) {
            Log.d("verbose", "building healthObjects")
            Log.d(TAG, "building healthObjects")
        }
        val healthObjects = api.dataManager.getJSONArray("healthObjects")
        val numHealthObjects = healthObjects.length() - 1
        if (numHealthObjects >= 0) {
            for (i in 0..numHealthObjects) {
                val obj = healthObjects.getJSONObject(i)

                // The when compares exact strings, so a value such as "Allergy" matches no branch
                // and is only logged in verbose mode.
                when (obj.getValue("type")) {
                    "allergy" -> {
                        handleAllergy(obj)
                    }
                    "immunization" -> {
                        handleImmunization(obj)
                    }
                    "medication" -> {
                        handleMedication(obj)
                    }
                    "procedure" -> {
                        handleProcedure(obj)
                    }
                    "condition" -> {
                        handleCondition(obj)
                    }
                    else -> {
                        if (api.isVerbose()) {
                            val id = obj.getValue("id")
                            val resourceType = obj.getValue("resourceType")

                            Log.d("verbose", "$TAG type not handled yet [" + obj.getValue("type") + "] res id=[$id] ,resourceType=[$resourceType]")
                            Log.d(TAG, "$TAG type not handled yet [" + obj.getValue("type") + "] res id=[$id] ,resourceType=[$resourceType]")
                        }
                    }
                }

                if (numHealthObjects == i) {
                    break
                }
            }
        }

        if (api.isVerbose()) {
            // The logged size counts the whole list, including entries that were already there
            // before this call.
            Log.d("verbose", "returning health objects" + api.healthData.healthObjects.size)
            Log.d(TAG, "returning health objects" + api.healthData.healthObjects.size)
        }

    }

    /**
     * Logs the call in verbose mode; obj is not read.
     */
    fun handleCondition(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleCondition()")
            Log.d(TAG, "$TAG   handleCondition()")
        }
    }

    /**
     * Logs the call in verbose mode; obj is not read.
     */
    fun handleProcedure(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleProcedure()")
            Log.d(TAG, "$TAG   handleProcedure()")
        }
    }

    @Throws(JSONException::class)
    fun handleAllergy(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleAllergy()")
            Log.d(TAG, "$TAG   handleAllergy()")
        }

        // A null result from the factory means the object is not added and, in verbose mode, is
        // logged under the "notfound" tag.
        val healthObject : HealthObject ?= AllergyIntoleranceFactory(api).create(obj)

        if(healthObject != null) {
            if (api.isVerbose()) {
                Log.d("verbose", TAG + "handleAllergy() adding to healhObjects " + healthObject)
                Log.d(TAG, TAG + "handleAllergy() adding to healhObjects " + healthObject)
            }

            // Only this branch of buildHealthData adds to api.healthData.healthObjects.
            api.healthData.healthObjects.add(healthObject)
        } else if (api.isVerbose()) {
            Log.d("notfound",obj.toString())
        }
    }

    /**
     * Logs the call in verbose mode; obj is not read.
     */
    fun handleImmunization(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleImmunization()")
            Log.d(TAG, "$TAG   handleImmunization()")
        }
    }

    /**
     * Logs the call in verbose mode; obj is not read.
     */
    fun handleMedication(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleMedication()")
            Log.d(TAG, "$TAG   handleMedication()")
        }
    }

}
