/*
 * Turns the server's "codes" response into health objects and appends them to
 * api.healthData.healthObjects. Each entry under "codes" names a resource id and a type. The id is
 * looked up in the caller's map of source resources. The type decides which factory builds the
 * object from the resource and the code entry. Condition, immunization and medication entries
 * produce objects. Allergy, procedure, observation and unknown types are only logged. A failure
 * inside one entry is caught and logged, and the loop moves on, so one bad entry does not stop the
 * others.
 */
package com.valdanix.android.hxservices.caresource.parsers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.caresource.factories.ConditionFactory
import com.valdanix.android.hxservices.caresource.factories.ImmunizationBuilder
import com.valdanix.android.hxservices.caresource.factories.MedicationFactory
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants

import org.json.JSONObject

/**
 * The only state it holds is the Api passed in. That Api supplies the verbose flag, is handed to
 * each factory, and owns the output list this class appends to.
 */
class HealthObjectBuilder(val api: Api) {
    companion object {
        /**
         * Resolves to "HealthObjectBuilder". It is used both as a log tag and as a prefix inside
         * messages logged under the "verbose" tag.
         */
        val TAG = HealthObjectBuilder::class.java.simpleName
    }

    /**
     * Returns nothing: results go into api.healthData.healthObjects, which is appended to and
     * never cleared here. Calling this twice with the same input adds the objects twice.
     * originalMap is only read, despite being mutable.
     */
    fun parseToHealthObjects(
        labTemplate: JSONObject?,
        responseJsonObj: JSONObject,
        originalMap: MutableMap<String, JSONObject>
    ) {
        // Every log call in this method is guarded by api.isVerbose, so no message strings are
        // built when it is off. When it is on, each message is written twice, once under the tag
        // "verbose" and once under TAG.
        if (api.isVerbose) Log.d("verbose", "${TAG} parseToHealthObjects")
        if (api.isVerbose) Log.d("${TAG}", " parseToHealthObjects")
        // This runs outside the try block. A response without a "codes" object throws a
        // JSONException straight to the caller before any entry is processed.
        val codesJsonObj = responseJsonObj.getJSONObject("codes")
        if (api.isVerbose) Log.d("verbose", "${TAG} finding keys in map")
        if (api.isVerbose) Log.d("${TAG}", " finding keys in map")
        val keys = codesJsonObj.keys()
        if (api.isVerbose) Log.d("verbose", "${TAG} finding keys")
        if (api.isVerbose) Log.d("${TAG}", " finding keys")
        // Entries are handled one at a time, so health objects are appended in the order the keys
        // are visited. An empty "codes" object adds nothing.
        while (keys.hasNext()) {
            val key = keys.next()
            if (api.isVerbose) Log.d("verbose", "${TAG}  key=" + key)
            if (api.isVerbose) Log.d("${TAG}", " key=" + key)
            // Reading the entry and its "id" also happens outside the try. An entry that is not an
            // object, or that has no "id", aborts the whole loop, and objects already appended
            // stay in the list.
            val codeObj = codesJsonObj.getJSONObject(key)
            if (api.isVerbose) Log.d("verbose", "${TAG}  key=" + key)
            if (api.isVerbose) Log.d("${TAG}", " key=" + key)
            if (api.isVerbose) Log.d("verbose", "${TAG} finding id")
            if (api.isVerbose) Log.d("${TAG}", " finding id")
            val originalId = codeObj.getString("id")
            if (api.isVerbose) Log.d("verbose", "${TAG} originalId =" + originalId)
            if (api.isVerbose) Log.d("${TAG}", " originalId = " + originalId)

            // Everything from here on runs per entry. Any exception, including a factory failure
            // or a missing field, is caught at the end of the loop body and only logged. The loop
            // then continues with the next key.
            try {
                // Only entries whose id matches a resource supplied by the caller are turned into
                // output. For example, if "codes" has entries with ids "r1" and "r2" but
                // originalMap only has "r1", the "r2" entry is skipped. Two entries with the same
                // id both use that one resource.
                if (!originalMap.containsKey(originalId)) {
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG} originalMap does not contain id=" + originalId + " meaning this id is skipped for output"
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        "original Map does not containg id=" + originalId + " meaning this id is skipped for output"
                    )
                    continue
                }
                if (api.isVerbose) Log.d("verbose", "${TAG} finding type")
                if (api.isVerbose) Log.d("${TAG}", " finding type")
                // The map's values are non-nullable and the key was checked on the line above, so
                // the !! cannot fail here.
                val resource = originalMap[originalId]!!
                // has() is checked first so a missing type is skipped with a log message rather
                // than a thrown exception. Either way the entry would produce nothing.
                if (!codeObj.has("type")) {
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG} type not found inside object from server" + codeObj + ", skipping this id!"
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        "type not found inside object from server" + codeObj + ", skippping this id!"
                    )
                    continue
                }
                val type = codeObj.getString("type")
                // throws when the resource has no resourceType
                resource.getString("resourceType")
                // The resourceType check above raises a JSONException if the field is absent. The
                // catch block below handles it, so such an entry is skipped before any factory
                // runs.
                if (type == OutputModelConstants.condition) {
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.condition + "  found calling ConditionBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        OutputModelConstants.condition + "  found calling ConditionBuilder(api).create() for id=" + originalId
                    )
                    // A new factory is made for each matching entry. The resource supplies the
                    // data and codeObj supplies the server's coding for it.
                    val conFac = ConditionFactory(api)
                    val healthObject = conFac.create(resource, codeObj)
                    if (healthObject != null) {
                        if (api.isVerbose) Log.d(
                            "verbose",
                            "${TAG}" + OutputModelConstants.condition + "  added to healthObject id=" + originalId
                        )
                        if (api.isVerbose) Log.d(
                            "${TAG}",
                            OutputModelConstants.condition + " added to healthObject id=" + originalId
                        )
                        // Only non-null results are stored. A null from create() means the factory
                        // could not build an object, and that is only logged.
                        api.healthData.healthObjects.add(healthObject!!)
                    } else {
                        if (api.isVerbose) Log.d(
                            "verbose",
                            "${TAG}" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=" + originalId
                        )
                        if (api.isVerbose) Log.d(
                            "${TAG}",
                            OutputModelConstants.condition + " was targeted but the healthObject could not be created id=" + originalId
                        )
                    }
                } else if (type == OutputModelConstants.immunization) {
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.medication + "  found calling ImmunizationBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d("${TAG}",
                        OutputModelConstants.medication + "  found calling ImmunizationBuilder(api).create() for id=" + originalId)
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.immunization + "  codesJsonObj=" + codesJsonObj
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        OutputModelConstants.immunization + "  codesJsonObj=" + codesJsonObj
                    )
                    // This follows the same pattern as the condition branch, using
                    // ImmunizationBuilder in place of ConditionFactory.
                    val immBuilder = ImmunizationBuilder(api)

                    val healthObject = immBuilder.create(resource, codeObj)
                    if (healthObject != null) {
                        if (api.isVerbose) Log.d(
                            "verbose",
                            "${TAG}" + OutputModelConstants.immunization + "  added to healthObject id=" + originalId
                        )
                        if (api.isVerbose) Log.d(
                            "${TAG}",
                            OutputModelConstants.immunization + " added to healthObject id=" + originalId
                        )
                        // The immunization object joins the same shared list as conditions and
                        // medications. The list is not separated by type.
                        api.healthData.healthObjects.add(healthObject!!)
                    } else {
                        if (api.isVerbose) Log.d(
                            "verbose",
                            "${TAG}" + OutputModelConstants.immunization + "  was targeted but the healthObject could not be created id=" + originalId
                        )
                        if (api.isVerbose) Log.d(
                            "${TAG}",
                            OutputModelConstants.immunization + " was targeted but the healthObject could not be created id=" + originalId
                        )
                    }
                } else if (type == OutputModelConstants.allergy) {
                    // For allergy entries this branch only logs. No factory is called and nothing
                    // is added to the output.
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.allergy + "  codesJsonObj=" + codesJsonObj
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        OutputModelConstants.allergy + "  codesJsonObj=" + codesJsonObj
                    )
                } else if (type == OutputModelConstants.medication) {
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.medication + "  found calling MedicationBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        OutputModelConstants.medication + "  found calling MedicationBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.medication + "  codesJsonObj=" + codesJsonObj
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        OutputModelConstants.medication + "  codesJsonObj=" + codesJsonObj
                    )
                    // This follows the same build-and-append pattern as conditions, using
                    // MedicationFactory.
                    val medFactory = MedicationFactory(api)

                    val healthObject = medFactory.create(resource, codeObj)
                    if (healthObject != null) {
                        if (api.isVerbose) Log.d(
                            "verbose",
                            "${TAG}" + OutputModelConstants.medication + "  added to healthObject id=" + originalId
                        )
                        if (api.isVerbose) Log.d(
                            "${TAG}",
                            OutputModelConstants.medication + " added to healthObject id=" + originalId
                        )
                        // Appended to the shared list only when create() returned a non-null
                        // object.
                        api.healthData.healthObjects.add(healthObject!!)
                    } else {
                        if (api.isVerbose) Log.d(
                            "verbose",
                            "${TAG}" + OutputModelConstants.medication + "  was targeted but the healthObject could not be created id=" + originalId
                        )
                        if (api.isVerbose) Log.d(
                            "${TAG}",
                            OutputModelConstants.medication + " was targeted but the healthObject could not be created id=" + originalId
                        )
                    }
                } else if (type == CommonConstants.procedure) {
                    // For procedure entries this branch only logs, and nothing is added. This type
                    // is compared against CommonConstants, while the other types use
                    // OutputModelConstants.
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + CommonConstants.procedure + "  found calling ProcedureBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        CommonConstants.procedure + "  found calling ProcedureBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + CommonConstants.procedure + "  codesJsonObj=" + codesJsonObj
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        CommonConstants.procedure + "  codesJsonObj=" + codesJsonObj
                    )
                } else if (type == OutputModelConstants.observation) {
                    // For observation entries this branch only logs, and nothing is added to the
                    // output.
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.allergy + "  found calling ObservationBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        OutputModelConstants.observation + "  found calling ObservationBuilder(api).create() for id=" + originalId
                    )
                    if (api.isVerbose) Log.d(
                        "verbose",
                        "${TAG}" + OutputModelConstants.observation + "  codesJsonObj=" + codesJsonObj
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        OutputModelConstants.observation + "  codesJsonObj=" + codesJsonObj
                    )
                } else {
                    // Any type not matched above is logged with its id and left out of the output.
                    if (api.isVerbose) Log.d(
                        "verbose",
                        ("${TAG}, type not implemented yet $type, skipping this id for output $originalId")
                    )
                    if (api.isVerbose) Log.d(
                        "${TAG}",
                        ", type not implemented yet " + type + ", skipping this id for output " + originalId
                    )
                }
            } catch (ex: Exception) {
                // Only the exception message is logged, with no stack trace. Nothing is logged at
                // all when verbose is off, so a failing entry disappears silently.
                if (api.isVerbose) Log.d("verbose", "${TAG}" + "Exception " + ex.message)
                if (api.isVerbose) Log.d("${TAG}", "Exceptoin " + ex.message)
            }
        }
    }
}
