/*
 * Merges codes returned by a server into the raw health-record JSON objects that api.dataManager
 * holds under "healthObjects", and then turns those objects into typed records.
 * applyUpdatedServerCodesToCommoneHealthCareObjects walks the array and matches each object by its
 * "id" against the "codes" map of a server response. For each object it either calls
 * utils.applyType or copies coding, type, components and decoded fields onto the object.
 * buildHealthData walks the array again and sends each object, by its "type" value, to one of five
 * handlers. Each handler builds a record with a factory and appends any non-null result to
 * api.getHealthData().healthObjects.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.deleteArrayValues
import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.common.factories.AllergyIntoleranceFactory
import com.valdanix.android.hxservices.common.factories.ConditionFactory
import com.valdanix.android.hxservices.common.factories.ImmunizationFactory
import com.valdanix.android.hxservices.common.factories.ProcedureFactory
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.lighthouse.factories.MedicationOrderFactory

import org.json.JSONObject

/**
 * Holds no state besides api and utils, and both methods read "healthObjects" from api.dataManager
 * again on every call.
 */
class FhirR2OutputParser(var api: Api) {

    private val TAG = "FhirR2OutputParser"
    /**
     * Set once in init from the constructor's api, so it is always initialized before any method
     * runs; reassigning api later leaves utils built on the original Api.
     */
    lateinit var utils: FhirR2Utils

    init {
        utils = FhirR2Utils(api)
    }

    /**
     * An object with no "id", an id absent from the response's "codes", or a codes entry lacking
     * "type" gets only utils.applyType. An entry holding both "type" and "coding" is merged onto
     * the object. An entry with "type" but no "coding" leaves the object untouched.
     */
    fun applyUpdatedServerCodesToCommoneHealthCareObjects(serverResponseCodes: JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose", "applyUpdatedServerCodesToCommoneHealthCareObjects()")
            Log.d(TAG, "applyUpdatedServerCodesToCommoneHealthCareObjects()")
        }
        val healthObjects = api.dataManager.getJSONArray("healthObjects")
        // For an empty array the range is 0..-1, so the loop body never runs.
        for (i in 0..healthObjects.length() - 1) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + " looping()")
                Log.d(TAG, "looping()")
            }
            var originalObject = healthObjects.getJSONObject(i)

            if (api.isVerbose) {
                Log.d("verbose", "originalObject=" + originalObject)
                Log.d(TAG, "originalObject=" + originalObject)
            }

            // this allows us to get the object and add the codes for that object
            if(!originalObject.has("id")){
                if (api.isVerbose) {
                    Log.d("verbose", "originalObject id is null skipping " + originalObject)
                    Log.d(TAG, "originalObject id is null skipping " + originalObject)
                }
                // Without an id the object cannot be matched to server codes, so it only gets its
                // type applied locally.
                utils.applyType(originalObject)
            } else {
                val id = originalObject.getString("id")
                // this the codes server side
                val codes = serverResponseCodes.getJSONObject("codes")
                if (! codes.has(id)) {
                    if (api.isVerbose) {

                        Log.d("verbose", "serverResponseCodes id is null skipping " + codes)
                        Log.d(TAG, "serverResponseCodes id is null skipping " + codes)
                    }
                    utils.applyType(originalObject)
                } else {
                    val codesObject = codes.getJSONObject("" + id)
                    if (codesObject != null) {
                        // if the type is missing apply it
                        if (!codesObject.has("type")) {
                            utils.applyType(originalObject)

                        } else {
                            if (api.isVerbose) {
                                Log.d(TAG, "serverResponseCodes id is null skipping " + codes)
                            }
                            // An entry that has "type" but no "coding" falls through every branch
                            // here, so the object is neither merged nor passed to utils.applyType.
                            if (codesObject.has("coding")) {
                                // codeType is read before putValue runs, so it keeps the server's
                                // type string for the match check further down.
                                val codeType = codesObject.getString("type")
                                if (api.isVerbose) {
                                    Log.d("verbose", "type=" + codeType)
                                    Log.d(TAG, "type=" + codeType)
                                }
                                // this allows us to set the return values for observations
                                if (api.isVerbose) {
                                    Log.d("verbose", TAG + "checking resourceType")
                                    Log.d(TAG, "checking resourceType")
                                }
                                // This check only logs; an object without resourceType still gets
                                // coding and type below, it just skips the Observation component
                                // step.
                                if (!originalObject.has("resourceType")) {
                                    if (api.isVerbose) {
                                        Log.d("verbose", TAG + "no resourceType for id=" + id)
                                        Log.d(TAG, "no resourceType for id=" + id)
                                    }
                                }

                                    if (originalObject.has("resourceType")) {
                                        // The match ignores case, so both "Observation" and
                                        // "observation" get their "component" replaced.
                                        if (originalObject.getString("resourceType").equals("observation", ignoreCase = true)) {
                                    // this allows us to set the components for observations done this way because
                                    // there is the chance that there are multiple components returned
                                            // removing them because it is a refresh and they should be recreated
                                            originalObject.remove("component")
                                            originalObject.putObject("component", codesObject)
                                        }
                                    }
                                // These two calls run for every resourceType after the Observation
                                // branch, so an Observation receives component, coding and type
                                // from the same codes entry.
                                originalObject.putObject("coding", codesObject)
                                originalObject.putValue("type", codesObject)
                                // this allows us to add the decoeded object so we have the right data returned
                                // the codes work getting it there very important to test for each object
                                if (originalObject.get("type").equals(codeType)) {
                                    if (api.isVerbose) {
                                        Log.d("verbose", "matched type=" + codeType)
                                    }
                                    if (codesObject.has("decodedObject")) {
                                        val decodedObject = codesObject.getJSONObject("decodedObject")
                                        // The key loop below also puts decodedObject's own
                                        // "medlineLookup" value onto originalObject under that
                                        // same key, after this call has run.
                                        if(decodedObject.has("medlineLookup")){
                                            originalObject.putObject("medlineLookup", decodedObject)
                                        }
                                        if (api.isVerbose) {
                                            Log.d(
                                                "verbose",
                                                "server has decodedObject " + decodedObject
                                            )
                                            Log.d(TAG, "server has decodedObject " + decodedObject)
                                        }
                                        // Each decoded key overwrites any existing key of the same
                                        // name, including values set just above such as coding or
                                        // type, so the server's decoded values win; keys that
                                        // exist only on originalObject are kept.
                                        val iter = decodedObject.keys()
                                        while (iter.hasNext()) {
                                            val key = iter.next()
                                            originalObject.put(key, decodedObject.get(key))
                                        }

                                    }
                                }
                                // checking for anything we need to delete that you may have appended
                                if (api.isVerbose) {
                                    Log.d("verbose", "checking to delete deleteArray ")
                                    Log.d(TAG, "checking to delete deleteArray ")
                                    if (originalObject.has("deleteArray")) {
                                        var deleteArray = originalObject.getJSONArray("deleteArray")
                                        Log.d("verbose", deleteArray.toString())
                                        Log.d(TAG, deleteArray.toString())
                                    }
                                }
                                // Runs whenever an entry with coding was merged, even when the
                                // type match failed, and whatever the verbose setting; only the
                                // logging of deleteArray above depends on isVerbose.
                                originalObject.deleteArrayValues("deleteArray")
                            }
                        }
                    }
                }
            }
        } // end of the loop

        if (api.isVerbose) {
            Log.d("verbose", " end applyUpdatedServerCodesToCommoneHealthCareObjects()")
        }

    }

    /**
     * Routing is an exact, case-sensitive match of the "type" value against five names, so
     * "Condition" or any unlisted value is only logged, and only in verbose mode. Objects are
     * visited once in array order, and the records they produce are appended in that order.
     */
    fun buildHealthData() {
        if (api.isVerbose) {
            Log.d("verbose", "building healthObjects")
            Log.d(TAG, "building healthObjects")
        }
        val healthObjects = api.dataManager.getJSONArray("healthObjects")

        for (i in 0..healthObjects.length() - 1) {
            // Set to true only inside the five matching branches; the else branch leaves it false
            // so the verbose log below fires.
            var handled = false
            val obj = healthObjects.getJSONObject(i)
            val type = obj.getValue("type")
            when (type) {
                "procedure" -> {
                    handled = true
                    handleProcedure(obj)
                }
                "allergy" -> {
                    handled = true
                    handleAllergy(obj)
                }
                "condition" -> {
                    handled = true
                    handleCondition(obj)
                }
                "medication" -> {
                    handled = true
                    handleMedication(obj)
                }
                "immunization" -> {
                    handled = true
                    handleImmunization(obj)
                }
                else -> {
                    // do nothing
                }
            }
            if (!handled) {
                if (api.isVerbose) {
                    val id = obj.getValue("id")
                    val resourceType = obj.getValue("resourceType")
                    Log.d(
                        "verbose",
                        TAG + " type not handled yet [" + type + "] res id=[" + id + "] ,resourceType=[" + resourceType + "]"
                    )
                    Log.d(
                        TAG,
                        TAG + " type not handled yet [" + type + "] res id=[" + id + "] ,resourceType=[" + resourceType + "]"
                    )
                }

            }

        }

        if (api.isVerbose) {
            // This is the size of the destination list, which can be smaller than the array length
            // because unhandled types and null factory results add nothing.
            Log.d("verbose", "returning health objects" + api.getHealthData().healthObjects.size)
            Log.d(TAG, "returning health objects" + api.getHealthData().healthObjects.size)
        }

    }


    /**
     * A new ConditionFactory is created for every object, so no factory instance is reused between
     * objects; the other four handlers follow the same pattern.
     */
    fun handleCondition(obj: JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose", TAG + "   handleCondition()")
            Log.d(TAG, TAG + "   handleCondition()")
        }
        val factory = ConditionFactory(api)
        val condition = factory.create(obj)
        // A factory that returns null for an object it cannot build causes that object to be
        // skipped, and logged under "notfound" in verbose mode; the pass goes on with the next one.
        if (null != condition) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "handleCondition() adding to healhObjects " + condition)
                Log.d(TAG, TAG + "handleCondition() adding to healhObjects " + condition)
            }
            api.getHealthData().healthObjects.add(condition)
        } else {
            // This log is written only in verbose mode, and it prints the whole raw
            // object.
            if (api.isVerbose) {
                Log.d("notfound", obj.toString())
            }
        }
    }

    /**
     * Same flow as handleCondition, using ProcedureFactory: a non-null result is appended to
     * api.getHealthData().healthObjects, and a null one is only logged when verbose.
     */
    fun handleProcedure(obj: JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose", TAG + "   handleProcedure()")
            Log.d(TAG, TAG + "   handleProcedure()")
        }
        val factory = ProcedureFactory(api)
        val procedure = factory.create(obj)
        if (null != procedure) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "handleProcedure() adding to healhObjects " + procedure)
                Log.d(TAG, TAG + "handleProcedure() adding to healhObjects " + procedure)
            }
            api.getHealthData().healthObjects.add(procedure)
        } else {
            if (api.isVerbose) {
                Log.d("notfound", obj.toString())
            }
        }
    }


    /**
     * Objects typed "allergy" are built by AllergyIntoleranceFactory and appended under the same
     * non-null rule as the other handlers.
     */
    fun handleAllergy(obj: JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose", TAG + "   handleAllergy()")
            Log.d(TAG, TAG + "   handleAllergy()")
        }
        val factory = AllergyIntoleranceFactory(api)
        val allergyVal = factory.create(obj)
        if (null != allergyVal) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "handleAllergy() adding to healhObjects " + allergyVal)
                Log.d(TAG, TAG + "handleAllergy() adding to healhObjects " + allergyVal)
            }
            api.getHealthData().healthObjects.add(allergyVal)
        } else {
            if (api.isVerbose) {
                Log.d("notfound", obj.toString())
            }
        }
    }

    /**
     * Objects typed "immunization" are built by ImmunizationFactory; a null result adds nothing
     * and is logged under "notfound" in verbose mode.
     */
    fun handleImmunization(obj: JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose", TAG + "   handleImmunization()")
            Log.d(TAG, TAG + "   handleImmunization()")
        }
        val factory = ImmunizationFactory(api)
        val immuneObject = factory.create(obj)
        if (null != immuneObject) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "handleImmunization() adding to healhObjects " + immuneObject)
                Log.d(TAG, TAG + "handleImmunization() adding to healhObjects " + immuneObject)
            }
            api.getHealthData().healthObjects.add(immuneObject)
        } else {
            if (api.isVerbose) {
                Log.d("notfound", obj.toString())
            }
        }

    }



    fun handleMedication(obj: JSONObject) {
        if (api.isVerbose) {
            Log.d("verbose", TAG + "   handleMedication()")
            Log.d(TAG, TAG + "   handleMedication()")
        }
        val factory = MedicationOrderFactory(api)
        // Unlike the other factories, MedicationOrderFactory.create takes a second JSONObject, and
        // a new empty one is passed on every call, so no object is shared between medications
        // through that argument.
        val medication = factory.create(obj,JSONObject())
        if (null != medication) {
            if (api.isVerbose) {
                Log.d("verbose", TAG + "handleMedication() adding to healhObjects " + medication)
                Log.d(TAG, TAG + "handleMedication() adding to healhObjects " + medication)
            }
            api.getHealthData().healthObjects.add(medication)
        } else {
            if (api.isVerbose) {
                Log.d("notfound", obj.toString())
            }
        }
    }

}
