/*
 * Merges per-object codes returned by a server into the JSON health objects held under
 * "healthObjects" in the API's data manager, and then turns those objects into typed health
 * records. applyUpdatedServerCodesToCommoneHealthCareObjects walks the array and looks up each
 * object's id in the response's "codes" map. It then either hands the object to
 * FhirR2Utils.applyType or copies the matched coding, type and decoded fields onto it.
 * buildHealthData walks the same array, switches on each object's type value and sends it to one
 * of five handlers, each of which builds a record with a factory and appends any non-null result
 * to api.healthData.healthObjects.
 */
package com.valdanix.android.hxservices.hxfhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.common.factories.AllergyIntoleranceFactory
import com.valdanix.android.hxservices.common.factories.ConditionFactory
import com.valdanix.android.hxservices.common.factories.ImmunizationFactory
import com.valdanix.android.hxservices.common.factories.MedicationFactory
import com.valdanix.android.hxservices.common.factories.ProcedureFactory
import com.valdanix.android.hxservices.deleteArrayValues
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the Api it is given, which supplies the data manager, the health data list, the isVerbose
 * flag that gates all logging, and the FhirR2Utils built in init.
 */
class FhirR2OutputParser(var api: Api) {
    private val TAG = "FhirR2OutputParser"
    /**
     * Declared lateinit but assigned in init, so it is set before any method can run.
     */
    lateinit var utils:FhirR2Utils

    init{
        utils = FhirR2Utils(api)
    }

    /**
     * Changes each element of the healthObjects array in place and returns nothing.
     * serverResponseCodes must hold a "codes" object, because getJSONObject throws JSONException
     * when it is absent. That lookup happens only for objects that have an id, so an array whose
     * objects all lack ids never reads it.
     */
    fun applyUpdatedServerCodesToCommoneHealthCareObjects(serverResponseCodes: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "applyUpdatedServerCodesToCommoneHealthCareObjects()")
            Log.d(TAG, "applyUpdatedServerCodesToCommoneHealthCareObjects()")
        }
        // Reads the list under the same "healthObjects" key that buildHealthData uses.
        val ar: JSONArray = api.dataManager.getJSONArray("healthObjects")
        var index: Int = 0;
        var max: Int = ar.length() - 1
        // max is the last index, and on an empty array it is -1. The guard then skips the
        // do-while, whose body would otherwise call getJSONObject(0) and throw.
        if (max >= 0) {
            // The condition index++ < max tests the old index and then increments, so the body
            // sees every index from 0 to max. With three objects, max is 2: the checks 0<2 and 1<2
            // pass, and 2<2 ends the loop after index 2.
            do {
                if (api.isVerbose()) {
                    Log.d("verbose", "$TAG looping()")
                    Log.d(TAG, "looping()")
                }
                val originalObject: JSONObject = ar.getJSONObject(index)
                var id: String
                if (api.isVerbose()) {
                    Log.d("verbose", "originalObject=" + originalObject)
                    Log.d(TAG, "originalObject=" + originalObject)
                }
                // An object without an id cannot be matched to a server entry, so it only gets
                // applyType.
                if (!originalObject.has("id")) {
                    if (api.isVerbose()) {
                        Log.d("verbose", "originalObject id is null skipping $originalObject")
                        Log.d(TAG, "originalObject id is null skipping $originalObject")
                    }
                    utils.applyType(originalObject)
                }
                else {
                    id = originalObject.getString("id")

                    //now find the corresponding serverResponseCodes for the object
                    val codes: JSONObject = serverResponseCodes.getJSONObject("codes")
                    // The codes map is keyed by object id, and an unmatched id falls back to
                    // applyType just like a missing id.
                    if (!codes.has(id)) {
                        if (api.isVerbose()) {
                            Log.d("verbose", "serverResponseCodes id is null skipping $codes")
                            Log.d(TAG, "serverResponseCodes id is null skipping $codes")
                        }
                        utils.applyType(originalObject)
                    } else {
                        // item is the server's entry for this object and must be a JSON object,
                        // since getJSONObject throws JSONException for any other value under that
                        // id.
                        val item: JSONObject? = codes.getJSONObject(id)
                        if (item != null) {
                            // Without a type, the server entry is ignored and applyType runs
                            // instead.
                            if (!item.has("type")) {
                                utils.applyType(originalObject)
                            } else {
                                if (api.isVerbose()) {
                                    Log.d(
                                        TAG,
                                        "serverResponseCodes id is null skipping $codes"
                                    )
                                }
                                // An entry that has a type but no coding falls through every
                                // branch: the object is left unchanged and applyType is not called
                                // for it.
                                if (item.has("coding")) {
                                    val type = item.getString("type")
                                    if (api.isVerbose()) {
                                        Log.d("verbose", "type=$type")
                                        Log.d(TAG, "type=$type")
                                    }
                                    if (api.isVerbose()) {
                                        Log.d("verbose", "${TAG}checking resourceType")
                                        Log.d(TAG, "checking resourceType")
                                    }

                                    // A missing resourceType is only logged; the object still gets
                                    // coding and type below, it just skips the observation
                                    // component step.
                                    if (!originalObject.has("resourceType")) {
                                        if (api.isVerbose()) {
                                            Log.d(
                                                "verbose",
                                                TAG + "no resourceType for id=" + id
                                            )
                                            Log.d(TAG, "no resourceType for id=" + id)
                                        }
                                    }
                                    // Objects whose resourceType is "observation", in any case,
                                    // get their component replaced; the old component is removed
                                    // first so none of its entries survive alongside the new ones.
                                    if (originalObject.has("resourceType") && originalObject.getString(
                                            "resourceType"
                                        ).equals("observation", ignoreCase = true)
                                    ) {
                                        originalObject.remove("component")
                                        originalObject.putObject("component", item)
                                    }
                                    // coding and type are written from the whole server entry
                                    // through the putObject and putValue extensions, and the check
                                    // below reads back whatever putValue stored.
                                    originalObject.putObject("coding", item)
                                    originalObject.putValue("type", item)
                                    // get throws JSONException if type is absent at this point.
                                    // The decoded merge runs only when the stored value equals the
                                    // server's type string; for example, a server type
                                    // "medication" merges only if "medication" is what was stored.
                                    if (originalObject.get("type").equals(type)) {
                                        if (api.isVerbose()) {
                                            Log.d("verbose", "matched type=" + type)
                                        }
                                        if (item.has("decodedObject")) {
                                            val decodedObject =
                                                item.getJSONObject("decodedObject")
                                            // medlineLookup is written only when the decoded
                                            // object carries that key, and the whole
                                            // decodedObject, not just that key, is passed to
                                            // putObject.
                                            if (decodedObject.has("medlineLookup")) {
                                                originalObject.putObject("medlineLookup",decodedObject)
                                            }
                                            if (api.isVerbose()) {
                                                Log.d(
                                                    "verbose",
                                                    "server has decodedObject $decodedObject"
                                                )
                                                Log.d(
                                                    TAG,
                                                    "server has decodedObject $decodedObject"
                                                )
                                            }

                                            // now copy the decoded values over the ui object
                                            var it: Iterator<String> = decodedObject!!.keys()
                                            // Every decoded key overwrites the same key on the
                                            // object, including type, coding or id if the server
                                            // decoded them. For example, a decoded {"name":"X"}
                                            // adds or replaces name with X.
                                            while (it.hasNext()) {
                                                var key: String = it.next()
                                                var value: Any = decodedObject!!.get(key)
                                                originalObject.put(key, value);
                                            }
                                        }
                                    }
                                    // Only the logging of deleteArray depends on verbose mode; the
                                    // deletion call below runs either way.
                                    if (api.isVerbose()) {
                                        Log.d("verbose", "checking to delete deleteArray ")
                                        Log.d(TAG, "checking to delete deleteArray ")
                                        if (originalObject.has("deleteArray")) {
                                            val deleteArray =
                                                originalObject.getJSONArray("deleteArray")
                                            Log.d("verbose", deleteArray.toString())
                                            Log.d(TAG, deleteArray.toString())
                                        }
                                    }
                                    // Runs for every object whose server entry had both type and
                                    // coding, whether or not the type check above matched.
                                    originalObject.deleteArrayValues("deleteArray")
                                }
                            }
                        }
                    }
                }
            }while (index++ < max)
        }
        if (api.isVerbose()) {
            Log.d("verbose", " end applyUpdatedServerCodesToCommoneHealthCareObjects()")
        }
    }


    /**
     * api.healthData.healthObjects must be non-null, because the handlers and the closing verbose
     * log use !! on it and would throw NullPointerException. Nothing here clears that list, so a
     * second run over the same array appends the created records again.
     */
    fun buildHealthData() {
        if (api.isVerbose()) {
            Log.d("verbose", "building healthObjects")
            Log.d(TAG, "building healthObjects")
        }
        val ar = api.dataManager.getJSONArray("healthObjects")
        var index = 0
        val max = ar.length() - 1
        // Uses the same guard and post-increment loop as the merge method: every index from 0 to
        // max is visited once, and none on an empty array.
        if (max >= 0) {
            do{
                val obj = ar.getJSONObject(index)
                // Dispatch uses exact, case-sensitive matches on the type value, unlike the
                // case-insensitive observation test above. A type such as "Medication" or
                // "observation" falls to else and produces no record, and it is logged only in
                // verbose mode.
                when (obj.getValue("type")) {
                    "medication"        -> handleMedication(obj)
                    "allergy"           -> handleAllergy(obj)
                    "condition"         -> handleCondition(obj)
                    "procedure"         -> handleProcedure(obj)
                    "immunization"      -> handleImmunization(obj)
                    else ->{
                        if (api.isVerbose()) {
                            val id = obj.getValue("id")
                            val resType = obj.getValue("resourceType")
                            Log.d("verbose", "$TAG type not handled yet [" + obj.getValue("type") + "] res id=[$id] ,resourceType=[$resType]")
                            Log.d(TAG, "$TAG type not handled yet [" + obj.getValue("type") + "] res id=[$id] ,resourceType=[$resType]")
                        }
                    }
                }
            }while (index++ < max)
        }
        if (api.isVerbose()) {
            // Reports the list's total size, which includes any records that were already in it
            // before this run.
            Log.d("verbose", "returning health objects" + api.healthData.healthObjects!!.size)
            Log.d(TAG, "returning health objects" + api.healthData.healthObjects!!.size)
        }
    }

    /**
     * Each handler builds a fresh factory per object; a null result is logged under the "notfound"
     * tag only in verbose mode.
     */
    fun handleCondition(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleCondition()")
            Log.d(TAG, "$TAG   handleCondition()")
        }
        // create returns a nullable HealthObject, and a null result means the object is not added
        // to the list.
        val healthObject = ConditionFactory(api).create(obj)
        if (healthObject != null) {
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    TAG + "handleCondition() adding to healhObjects " + healthObject!!
                )
                Log.d(TAG, TAG + "handleCondition() adding to healhObjects " + healthObject!!)
            }
            // Appends in call order, so across one buildHealthData run the list follows the source
            // array's order, limited to the objects the factories accepted.
            api.healthData.healthObjects!!.add(healthObject)
        } else if (api.isVerbose()) {
            Log.d("notfound", obj.toString())
        }
    }

    /**
     * Called by buildHealthData for type "procedure" and follows the same null-check-and-append
     * flow as handleCondition, with ProcedureFactory building the record.
     */
    fun handleProcedure(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleProcedure()")
            Log.d(TAG, "$TAG   handleProcedure()")
        }
        val healthObject = ProcedureFactory(api).create(obj)
        if (healthObject != null) {
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    TAG + "handleProcedure() adding to healhObjects " + healthObject!!
                )
                Log.d(TAG, TAG + "handleProcedure() adding to healhObjects " + healthObject!!)
            }
            api.healthData.healthObjects!!.add(healthObject)
        } else if (api.isVerbose()) {
            Log.d("notfound", obj.toString())
        }
    }

    /**
     * Called for type "allergy", and AllergyIntoleranceFactory decides whether a record is
     * produced.
     */
    fun handleAllergy(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleAllergy()")
            Log.d(TAG, "$TAG   handleAllergy()")
        }
        val healthObject = AllergyIntoleranceFactory(api).create(obj)
        if (healthObject != null) {
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    TAG + "handleAllergy() adding to healhObjects " + healthObject!!
                )
                Log.d(TAG, TAG + "handleAllergy() adding to healhObjects " + healthObject!!)
            }
            api.healthData.healthObjects!!.add(healthObject)
        } else if (api.isVerbose()) {
            Log.d("notfound", obj.toString())
        }
    }

    /**
     * Called for type "immunization", and ImmunizationFactory decides whether a record is
     * produced.
     */
    fun handleImmunization(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleImmunization()")
            Log.d(TAG, "$TAG   handleImmunization()")
        }
        val healthObject = ImmunizationFactory(api).create(obj)
        if (healthObject != null) {
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    TAG + "handleImmunization() adding to healhObjects " + healthObject!!
                )
                Log.d(TAG, TAG + "handleImmunization() adding to healhObjects " + healthObject!!)
            }
            api.healthData.healthObjects!!.add(healthObject)
        } else if (api.isVerbose()) {
            Log.d("notfound", obj.toString())
        }
    }

    /**
     * Called for type "medication", and MedicationFactory decides whether a record is produced.
     */
    fun handleMedication(obj: JSONObject) {
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG   handleMedication()")
            Log.d( TAG, "$TAG   handleMedication()")
        }
        val healthObject = MedicationFactory(api).create(obj)
        if (healthObject != null) {
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    TAG + "handleMedication() adding to healhObjects " + healthObject!!
                )
                Log.d(TAG, TAG + "handleMedication() adding to healhObjects " + healthObject!!)
            }
            // Adds to the list owned by api.healthData, which is shared by all five handlers; the
            // handler itself returns nothing.
            api.healthData.healthObjects!!.add(healthObject)
        } else if (api.isVerbose()) {
            Log.d("notfound", obj.toString())
        }
    }
}
