/*
 * Turns a server response of coded entries into health objects stored on the shared api. For each
 * entry under the response's "codes" object, the entry's "id" is looked up in a caller-supplied
 * map of source resources, and the entry's "type" picks a factory that gets both the source
 * resource and the code entry. Non-null results are appended to api.healthData.healthObjects,
 * except observations, which are handed to api.addTemplateDataToObservation instead. Entries whose
 * id is not in the map, that lack a type, or whose type matches no branch produce nothing, and
 * failures inside the per-entry try are swallowed so the loop moves on to the next entry.
 */
package com.valdanix.android.hxservices.lighthouse.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.lighthouse.factories.AllergyFactory
import com.valdanix.android.hxservices.lighthouse.factories.ConditionFactory
import com.valdanix.android.hxservices.lighthouse.factories.ImmunizationBuilder
import com.valdanix.android.hxservices.lighthouse.factories.MedicationOrderFactory
import com.valdanix.android.hxservices.lighthouse.factories.MedicationStatementFactory
import com.valdanix.android.hxservices.lighthouse.factories.ObservationFactory
import com.valdanix.android.hxservices.lighthouse.factories.ProcedureFactory
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import java.util.Locale
import org.json.JSONObject

/**
 * Holds no state of its own beyond the api it wraps; each call appends to
 * api.healthData.healthObjects rather than replacing its contents, so repeated calls accumulate
 * results.
 */
class HealthObjectBuilder(val api: Api) {

    /**
     * Returns nothing; the result is the side effect on api. The keys of originalMap are resource
     * ids that match each code entry's "id" field, and the values are the source resources passed
     * unchanged to the factories.
     */
    fun parseToHealthObjects(
        labTemplate: JSONObject?,
        responseJsonObj: JSONObject,
        originalMap: Map<String, JSONObject?>
    ) {
        // Every log message in this method is written twice, once under the tag "verbose" with TAG
        // prefixed and once under TAG, and only when api.isVerbose is true; with it false, the
        // only lines this method logs are the ones under "tag".
        if (api.isVerbose) {
            Log.d("verbose", "$TAG parseToHealthObjects")
            Log.d(TAG, " parseToHealthObjects")
        }
        // getJSONObject throws JSONException when "codes" is missing or is not an object; this
        // call sits outside the try, so the exception reaches the caller and nothing is added to
        // api.healthData.
        val codesJsonObj = responseJsonObj.getJSONObject("codes")
        // get all of the original ids, so we can parse all of the codeObjects
        if (api.isVerbose) {
            Log.d("verbose", "$TAG finding keys in map")
            Log.d(TAG, " finding keys in map")
        }
        // The keys only label the entries; matching against originalMap uses each entry's own "id"
        // field, so a key and its id need not agree.
        val wholeKeys = codesJsonObj.keys()
        if (api.isVerbose) {
            Log.d("verbose", "$TAG finding keys")
            Log.d(TAG, " finding keys")
        }
        // One pass per entry; entries are handled independently, and results reach api.healthData
        // in the order the iterator yields the keys.
        while (wholeKeys.hasNext()) {
            val key = wholeKeys.next()
            if (api.isVerbose) {
                Log.d("verbose", TAG + "  key=" + key)
                Log.d(TAG, " key=$key")
            }
            // This read and the "id" read below are outside the try: an entry that is not an
            // object, or that has no id, throws out of the whole method, leaving the entries
            // handled earlier already added and the later ones never visited.
            val codeObj = codesJsonObj.getJSONObject(key)
            if (api.isVerbose) {
                Log.d("verbose", TAG + "  key=" + key)
                Log.d(TAG, " key=$key")
            }
            if (api.isVerbose) {
                Log.d("verbose", "$TAG finding id")
                Log.d(TAG, " finding id")
            }
            // The id is the join key into originalMap and is also the id passed along with
            // observations; getString throws if the field is missing or JSON null.
            val originalId = codeObj.getString("id")
            if (originalId == "I2-AHXLP74ZY5FCNSVBE7ADHVBI5MP6ACROFQSV6ASNW4AHZ7H5R5HQ0000") {
                Log.d("tag", "original id")
            }
            if (api.isVerbose) {
                Log.d("verbose", "$TAG originalId =$originalId")
                Log.d(TAG, " originalId = $originalId")
            }
            // From here on, any exception, whether from a JSON lookup, a cast below or a factory,
            // is caught per entry, so a bad entry skips only itself.
            try {
                // Ids absent from originalMap are skipped on purpose, so the map acts as the
                // filter deciding which resources reach the output. Repeated ids across entries
                // are not detected, and two entries carrying the same id are each processed and
                // can each add an object.
                if (!originalMap.containsKey(originalId)) {
                    if (api.isVerbose) {
                        Log.d(
                            "verbose", TAG +
                                    " originalMap does not contain id=" + originalId + " meaning this id is skipped for output"
                        )
                        Log.d(
                            TAG,
                            "original Map does not containg id=" + originalId + " meaning this id is skipped for output"
                        )
                    }
                    continue
                }
                if (api.isVerbose) {
                    Log.d("verbose", "$TAG finding type")
                    Log.d(TAG, " finding type")
                }
                // containsKey is true even for a key mapped to null; in that case this cast
                // throws, and the catch below skips the entry.
                val originalObj = originalMap[originalId] as JSONObject
                // An entry without "type" is only logged; the else branch is the sole path that
                // builds anything.
                if (!codeObj.has("type")) {
                    if (api.isVerbose) {
                        Log.d(
                            "verbose",
                            TAG + " type not found inside object from server" + codeObj + ", skipping this id!"
                        )
                        Log.d(
                            TAG,
                            "type not found inside object from server" + codeObj + ", skippping this id!"
                        )
                    }
                } else {
                    // The type is matched by exact, case-sensitive string equality, tested in the
                    // order condition, immunization, allergy, medication, procedure, observation;
                    // the first match wins.
                    val type = codeObj.getString("type")
                    // Read for every type although only the medication branch uses it, so a source
                    // resource without "resourceType" throws here and the entry is skipped even
                    // when its type needs no resource type.
                    val resourceType = originalObj.getString("resourceType")
                    // Declared without a value; every branch that reads it assigns it once first,
                    // and Kotlin checks that definite assignment at compile time.
                    val healthObject: HealthObject?
                    if (type == OutputModelConstants.condition) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + OutputModelConstants.condition +
                                        "  found calling ConditionBuilder(api).create() for id=" + originalId
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.condition + "  found calling ConditionBuilder(api).create() for id=" + originalId
                            )
                        }
                        // A fresh factory is made for each entry and gets the whole source
                        // resource plus the code entry; a null return means no object could be
                        // built, and the entry then adds nothing.
                        val conditionFactory = ConditionFactory(api)
                        healthObject = conditionFactory.create(originalObj, codeObj)
                        if (healthObject != null) {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.condition +
                                            "  added to healthObject id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.condition + " added to healthObject id=" + originalId
                                )
                            }
                            // Appended to the list shared through api; nothing here checks whether
                            // an equal object is already present.
                            api.healthData.healthObjects.add(healthObject)
                        } else {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.condition +
                                            "  was targeted but the healthObject could not be created id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.condition + " was targeted but the healthObject could not be created id=" + originalId
                                )
                            }
                        }
                    } else if (type == OutputModelConstants.immunization) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + OutputModelConstants.medication +
                                        "  found calling ImmunizationBuilder(api).create() for id=" + originalId
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.medication + "  found calling ImmunizationBuilder(api).create() for id=" + originalId
                            )
                        }
                        // In verbose mode the whole codes object is logged for every immunization,
                        // allergy, medication, procedure and observation entry, so with n such
                        // entries the log output grows roughly with n squared.
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + OutputModelConstants.immunization +
                                        "  codesJsonObj=" + codesJsonObj
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.immunization + "  codesJsonObj=" + codesJsonObj
                            )
                        }
                        // Same pattern as the condition branch: build through the factory, then
                        // append only when the result is non-null.
                        val immunizationBuilder = ImmunizationBuilder(api)
                        healthObject = immunizationBuilder.create(originalObj, codeObj)
                        if (healthObject != null) {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.immunization +
                                            "  added to healthObject id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.immunization + " added to healthObject id=" + originalId
                                )
                            }
                            api.healthData.healthObjects.add(healthObject)
                        } else {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.immunization +
                                            "  was targeted but the healthObject could not be created id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.immunization + " was targeted but the healthObject could not be created id=" + originalId
                                )
                            }
                        }
                    } else if (type == OutputModelConstants.allergy) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + OutputModelConstants.allergy +
                                        "  found calling AllergyBuilder(api).create() for id=" + originalId
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=" + originalId
                            )
                        }
                        if (api.isVerbose) {
                            Log.d(
                                "verbose",
                                TAG + OutputModelConstants.allergy + "  codesJsonObj=" + codesJsonObj
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.allergy + "  codesJsonObj=" + codesJsonObj
                            )
                        }

                        val builder = AllergyFactory(api)
                        healthObject = builder.create(originalObj, codeObj)
                        if (healthObject != null) {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.allergy +
                                            "  added to healthObject id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.allergy + " added to healthObject id=" + originalId
                                )
                            }
                            api.healthData.healthObjects.add(healthObject)
                        } else {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.allergy +
                                            "  was targeted but the healthObject could not be created id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.allergy + " was targeted but the healthObject could not be created id=" + originalId
                                )
                            }
                        }
                    } else if (type == OutputModelConstants.medication) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + OutputModelConstants.medication +
                                        "  found calling MedicationBuilder(api).create() for id=" + originalId
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.medication + "  found calling MedicationBuilder(api).create() for id=" + originalId
                            )
                        }
                        if (api.isVerbose) {
                            Log.d(
                                "verbose",
                                TAG + OutputModelConstants.medication + "  codesJsonObj=" + codesJsonObj
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.medication + "  codesJsonObj=" + codesJsonObj
                            )
                        }
                        // Medication entries choose their factory by the source resource's
                        // resourceType, compared after lowercasing; for example, "MedicationOrder"
                        // and "MEDICATIONORDER" both become "medicationorder" and reach
                        // MedicationOrderFactory, while "MedicationStatement" reaches
                        // MedicationStatementFactory.
                        if (resourceType.lowercase(Locale.getDefault()) == "medicationorder") {
                            val builder = MedicationOrderFactory(api)
                            healthObject = builder.create(originalObj, codeObj)
                        } else if (resourceType.lowercase(Locale.getDefault()) == "medicationstatement") {
                            val builder = MedicationStatementFactory(api)
                            healthObject = builder.create(originalObj, codeObj)
                        } else {
                            // Any other resourceType, for example "Medication", ends here with
                            // null and takes the not-created path below, so the entry adds nothing
                            // even though its type matched.
                            healthObject = null
                        }
                        if (healthObject != null) {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.medication +
                                            "  added to healthObject id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.medication + " added to healthObject id=" + originalId
                                )
                            }
                            // Both medication factories feed the same list, so orders and
                            // statements end up side by side in healthObjects with no separate
                            // marker added here.
                            api.healthData.healthObjects.add(healthObject)
                        } else {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.medication +
                                            "  was targeted but the healthObject could not be created id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.medication + " was targeted but the healthObject could not be created id=" + originalId
                                )
                            }
                        }
                    } else if (type == CommonConstants.procedure) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + CommonConstants.procedure +
                                        "  found calling ProcedureBuilder(api).create() for id=" + originalId
                            )
                            Log.d(
                                TAG,
                                CommonConstants.procedure + "  found calling ProcedureBuilder(api).create() for id=" + originalId
                            )
                        }
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + CommonConstants.procedure +
                                        "  codesJsonObj=" + codesJsonObj
                            )
                            Log.d(
                                TAG,
                                CommonConstants.procedure + "  codesJsonObj=" + codesJsonObj
                            )
                        }
                        // Procedures compare the type against CommonConstants.procedure rather
                        // than OutputModelConstants, and are built through createOld instead of
                        // create; a non-null result is appended like the other types.
                        val procedureFactory = ProcedureFactory(api)
                        healthObject = procedureFactory.createOld(originalObj, codeObj)
                        if (healthObject != null) {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + CommonConstants.procedure +
                                            "  added to healthObject id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    CommonConstants.procedure + " added to healthObject id=" + originalId
                                )
                            }
                            api.healthData.healthObjects.add(healthObject)
                        } else {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + CommonConstants.procedure +
                                            "  was targeted but the healthObject could not be created id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.allergy + " was targeted but the healthObject could not be created id=" + originalId
                                )
                            }
                        }
                    } else if (type == OutputModelConstants.observation) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + OutputModelConstants.allergy +
                                        "  found calling ObservationBuilder(api).create() for id=" + originalId
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.observation + "  found calling ObservationBuilder(api).create() for id=" + originalId
                            )
                        }
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG + OutputModelConstants.observation +
                                        "  codesJsonObj=" + codesJsonObj
                            )
                            Log.d(
                                TAG,
                                OutputModelConstants.observation + "  codesJsonObj=" + codesJsonObj
                            )
                        }
                        if (originalId == "I2-XMVNQPZLE7QHXU2HHUBES5NZXJM3Q2DKGZ7SLWSEBWNLBZPKCS4A0000") {
                            Log.d("tag", "original id")
                        }

                        // Unlike the other types, a built observation is cast to Observation and
                        // passed to api.addTemplateDataToObservation with its originalId and a
                        // null third argument; if the factory returns another HealthObject
                        // subtype, the cast throws and the catch skips the entry.
                        val factory = ObservationFactory(api)
                        healthObject = factory.create(originalObj, codeObj)
                        if (healthObject != null) {
                            // observations are handed to the api with template data, not added to healthObjects here
                            api.addTemplateDataToObservation(originalId, healthObject as Observation, null)
                        } else {
                            if (api.isVerbose) {
                                Log.d(
                                    "verbose", TAG + OutputModelConstants.allergy +
                                            "  was targeted but the healthObject could not be created id=" + originalId
                                )
                                Log.d(
                                    TAG,
                                    OutputModelConstants.allergy + " was targeted but the healthObject could not be created id=" + originalId
                                )
                            }
                        }
                    } else {
                        // Any type not matched above lands here and is dropped, with only a
                        // verbose log naming the type and the id.
                        if (api.isVerbose) {
                            Log.d(
                                "verbose", TAG +
                                        ", type not implemented yet " + type + ", skipping this id for output " + originalId
                            )
                            Log.d(
                                TAG,
                                ", type not implemented yet " + type + ", skipping this id for output " + originalId
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // The exception is neither rethrown nor logged with its stack trace; with verbose
                // mode off, a failed entry leaves no trace and the loop simply continues with the
                // next key.
                if (api.isVerbose) {
                    Log.d("verbose", TAG + "Exception " + e.message)
                    Log.d(TAG, "Exceptoin " + e.message)
                }
            }
        }
    }

    companion object {
        /**
         * Log tag used by every message in this class, and also the prefix on the lines logged
         * under the "verbose" tag.
         */
        val TAG: String = "HealthObjectBuilder"
    }
}
