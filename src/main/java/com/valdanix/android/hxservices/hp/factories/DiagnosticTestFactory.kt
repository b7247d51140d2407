/*
 * Builds a DiagnosticTest health object from three JSON inputs. The local object supplies the id,
 * the sequence number and the principal flag. The resource's "item" array is searched by that
 * sequence number for a serviced period. The server object carries the type, the coding and a
 * decoded block with the text fields. create() checks the required pieces in turn and returns null
 * as soon as one is missing; provider and organization lookups through FhirR2Utils run only after
 * those checks pass. createOld() is a separate deprecated path that reads every field from one
 * resource and builds a Procedure instead.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

import org.json.JSONObject

class DiagnosticTestFactory(var api: Api) {
    private var TAG = DiagnosticTestFactory::class.java.simpleName
    /**
     * Apart from what FhirR2Utils and the api do, a failed check returns null rather than
     * throwing. Nothing is logged for a failure unless api.isVerbose() is true.
     */
    fun create(
            npis: JSONObject,codesJson: JSONObject,originalMap: MutableMap<String, JSONObject>, localObject: JSONObject,resourceJson: JSONObject, serverObject: JSONObject): com.valdanix.android.hxservices.public_models.common.HealthObject? {
        val utils = FhirR2Utils(api)
        Log.d("output", "building diagnostic test")
        val id = if (localObject.has(OutputModelConstants.id)) localObject.getString(OutputModelConstants.id) else null

        val sequenceNum: Int
        // The sequence number is the link between the local object and one entry of the resource's
        // "item" array. Without it no lookup is possible, so the build stops here.
        sequenceNum = if (localObject.has("sequence")) {
            localObject.getInt("sequence")
        } else {
            if (api.isVerbose()) {
                Log.d(
                    "verbose",
                    "$TAG no sequence number create() for id=$id"
                )
                Log.d(TAG,"no sequence number aborting create() for id=$id")
            }
            return null
        }

        // A resource without an "item" array builds no test.
        val items = resourceJson.optJSONArray("item") ?: return null
        // The item matched to sequenceNum by FhirR2Utils is the only source of the serviced
        // period. If no item matches, no test is built.
        val sequenceObj = utils.getSequenceObjInItemsArray(items,sequenceNum) ?: return null

        if (!serverObject.has("decodedObject")) return null
        val decodedObject = serverObject.getJSONObject("decodedObject")

        if (!serverObject.has(OutputModelConstants.type)) return null
        val type = serverObject.getString(OutputModelConstants.type)

        // Only server objects whose type equals OutputModelConstants.diagnosticTest produce a
        // result. Any other type yields null before the text fields are read.
        if (type != OutputModelConstants.diagnosticTest) return null

        if (!decodedObject.has(OutputModelConstants.text)) return null
        val text = decodedObject.getString(OutputModelConstants.text)

        if (!decodedObject.has(OutputModelConstants.shortText)) return null
        val shortText = decodedObject.getString(OutputModelConstants.shortText)

        if (!decodedObject.has(OutputModelConstants.deduplicationKey)) return null
        val deduplicationKey = decodedObject.getString(OutputModelConstants.deduplicationKey)

        // status and resourceType stay nullable here. A missing one is rejected later, in the
        // combined check before the provider lookup, after coding, isPrincipal and sourceId have
        // been computed.
        val status: String? = if (resourceJson.has("status")) {
            resourceJson.getString("status")
        } else {
            null
        }

        val resourceType = if (resourceJson.has("resourceType")) {
            resourceJson.getString("resourceType")
        } else {
            null
        }

        // Both ends start at CommonConstants.beginningOfTime, so a missing servicedPeriod, start
        // or end leaves that placeholder rather than null. For example, a servicedPeriod with only
        // "start" gives a trimmed start and an end still at beginningOfTime.
        val period = DatePeriod()
        period.start = CommonConstants.beginningOfTime
        period.end = CommonConstants.beginningOfTime

        if (sequenceObj.has("servicedPeriod")) {
            val servicedPeriod = sequenceObj.getJSONObject("servicedPeriod")
            if (servicedPeriod.has("start")) {
                val start = servicedPeriod.getString("start")
                period.start = start.trimDateStr()
            }
            period.end = CommonConstants.beginningOfTime
            if (servicedPeriod.has("end")) {
                val end = servicedPeriod.getString("end")
                period.end = end.trimDateStr()
            }
        }

        // Only a missing "coding" object makes coding null, which rejects the test below. Absent
        // subfields just become null inside the Coding: {"code":"X"} gives Coding(null, "X",
        // null).
        val coding = if (serverObject.has("coding")) {
            val codingObject = serverObject.getJSONObject("coding")
            val code = if (codingObject.has("code")) {
               codingObject.getString("code")
            } else null

            val system = if (codingObject.has("system")) {
                codingObject.getString("system")
            } else null

            val display = if (codingObject.has("display")) {
                codingObject.getString("display")
            } else null

            Coding(system,code,display)
        } else null


        // A local object without "isPrincipal" is treated as not principal.
        val isPrincipal = if (localObject.has("isPrincipal")) {
            localObject.getBoolean("isPrincipal")
        } else false


        // Here the source id comes from medicareApi, while createOld uses epicApi.
        val sourceId = api.medicareApi.getSourceId(resourceJson)

        // type, text, shortText and deduplicationKey are already guaranteed non-null by the early
        // returns above. This check covers only the four values that were left nullable.
        if (id == null || status == null || coding == null || resourceType == null) {
                            if (api.isVerbose()) {
                                Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding," +
                                        "type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                                Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding," +
                                                            "type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
                            }
            return null
        }



        // Provider and organization both come from npis plus the local object. Their results are
        // passed into the test without a null check.
        val provider = utils.buildProviderFrom(npis,localObject,sourceId)
        val organization = utils.createOrganizationFrom(npis, localObject, sourceId)

        val test =  com.valdanix.android.hxservices.public_models.common.DiagnosticTest(
                id = id, sourceId = sourceId, type = type,
                coding = coding, text = text,shortText = shortText,
                isPrincipal = isPrincipal,status = status,resourceType = resourceType,
                period = period,deduplicationKey = deduplicationKey,
                provider = provider, organization = organization)
        if (api.isVerbose()) {
            Log.d("verbose", "$TAG create() created diagnostic test from $resourceJson")
            Log.d(TAG," create() created diagnostic test from $resourceJson")
        }

        return test
    }


    // old
    @Deprecated("old")
    fun createOld(resourceJson: JSONObject): com.valdanix.android.hxservices.public_models.common.HealthObject?
    {
        // Reads every field from the top level of a single resource and returns a Procedure rather
        // than a DiagnosticTest. Provider and organization are always null.
        Log.d("output", "building procedure")
        val id: String? = if (resourceJson.has("id")) {
            resourceJson.getString("id")
        }
        else {
            null
        }
        val status: String? = if (resourceJson.has("status")) {
            resourceJson.getString("status")
        }
        else {
            null
        }
        val resourceType: String? = if (resourceJson.has("resourceType")) {
            resourceJson.getString("resourceType")
        }
        else {
            null
        }
        // The date comes from "performedDateTime", trimmed by trimDateStr. When the key is absent
        // the date stays null and is replaced further down.
        val date: String? = if (resourceJson.has("performedDateTime")) {
            val temp = resourceJson.getString("performedDateTime")
            temp.trimDateStr()
        }
        else {
            null
        }

        val type: String? = if (resourceJson.has("type")) {
            resourceJson.getString("type")
        }
        else {
            null
        }
        val sourceId = api.epicApi.getSourceId(resourceJson)

        val text: String? = if (resourceJson.has("text")) {
            resourceJson.getString("text")
        }
        else {
            null
        }
        val shortText: String? = if (resourceJson.has("shortText")) {
            resourceJson.getString("shortText")
        }
        else {
            null
        }
        val deduplicationKey: String? = if (resourceJson.has("deduplicationKey")) {
            resourceJson.getString("deduplicationKey")
        }
        else {
            null
        }
        // "code" and "system" are read without has() checks, so a coding object lacking either
        // throws JSONException instead of producing null.
        val coding = if (resourceJson.has("coding")) {
           val codingObject = resourceJson.getJSONObject("coding")
            val code = codingObject.getString("code")
            val system = codingObject.getString("system")
            Coding(system, code)
        } else {
            null
        }
        val notPerformed: Boolean? = if (resourceJson.has("notPerformed")) {
            resourceJson.getBoolean("notPerformed")
        } else {
            null
        }

        // fall back to a fixed default date when none was given
        val date3 = if (date == null) {
            "1930-01-01"
        } else {
            date
        }

        // date is not part of this check because date3 always holds either the trimmed date or the
        // fixed default.
        if (id == null || status == null || resourceType == null ||
            coding == null || type == null || text == null ||
            shortText == null ||
            deduplicationKey == null || notPerformed == null) {
          if (api.isVerbose()) {
              Log.d("verbose", "$TAG error creating procedure one of id,status,resourceType,date,coding," +
                      "type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
              Log.d(TAG," error creating procedure one of id,status,resourceType,date,coding," +
                      "type,text,shortText,deduplicationKey,notPerformed was null in $resourceJson")
          }
            return null
        }

        // date3 is passed as the procedure date.
        val procedure = Procedure(id = id, sourceId = sourceId,
            resourceType = resourceType, text = text, shortText = shortText,
            date = date3, status = status, coding = coding, type = type,
            deduplicationKey = deduplicationKey,provider = null, organization = null)

        if (api.isVerbose()) {
            Log.d("verbose", "$TAG create() created procedure from $resourceJson")
            Log.d(TAG," create() created procedure from $resourceJson")
        }

        return procedure
    }
}
