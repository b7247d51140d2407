/*
 * Turns one claim-style resource into zero or more condition records, one for each diagnosis entry
 * whose first coding has a code. Each record gets an id built from the resource id and the
 * diagnosis index. It is appended to the shared healthObjects array, with a matching web object in
 * the internal codes object under the same id. originalMap links that id back to the source
 * resource. The resource itself is modified along the way: NPI keys are written into it before its
 * NPI array is collected.
 */
package com.valdanix.android.hxservices.unitedhealthcare.parsers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import org.json.JSONArray
import org.json.JSONObject

class UnitedHealthcareConditionHandler(val api: com.valdanix.android.hxservices.Api, val resource: JSONObject,
                                       val originalMap: MutableMap<String, JSONObject>, val npiList: List<NpiObj>) {
    private var TAG: String = "UnitedHealthcareConditionHandler"

    fun handle() {
        if (api.isVerbose) {
            Log.d("verbose", "UnitedHealthcareConditionHandler()")
            Log.d(TAG, "UnitedHealthcareConditionHandler()")
        }
        val utils = UnitedUtils()
        if (api.isVerbose) {
            Log.d("verbose", "UnitedHealthcareConditionParser")
            Log.d(TAG, "UnitedHealthcareConditionParser")
        }
        // A resource without a diagnosis array adds nothing to any of the shared stores.
        if (!resource.has("diagnosis")) return
        val diagnosisArray = resource.getJSONArray("diagnosis")

        for (i in 0 until diagnosisArray.length()) {
            val o = diagnosisArray.getJSONObject(i)
            if (o.has("diagnosisCodeableConcept")) {
                val jObj = JSONObject()
                // generate a consistent id
                val id = resource.getString("id") + "_" + i
                // The id joins the resource id and the diagnosis index, so resource "abc" with
                // diagnoses at indexes 0 and 2 yields "abc_0" and "abc_2". getString throws if the
                // resource has no id.
                jObj.put("id", id)
                jObj.put("resourceType", OutputModelConstants.condition)

                val datePeriod = DatePeriod()
                // Start and end both get the same trimmed created value, so the period covers a
                // single date.
                if (resource.has("created")) {
                    val created = resource.getString("created")
                    datePeriod.apply {
                        start = created.trimDateStr()
                        end = created.trimDateStr()
                    }
                }

                val codesArray = JSONObject()
                val concept = o.getJSONObject("diagnosisCodeableConcept")
                if (concept.has("coding")) {
                    val codings = concept.getJSONArray("coding")
                    // Only the first coding is read, and an empty coding array makes getJSONObject
                    // throw. If the first coding has no code, the whole diagnosis is skipped and
                    // nothing is stored for it.
                    val rElem = codings.getJSONObject(0)
                    if (rElem.has("code")) {
                        jObj.putObjectRenameTo("diagnosisCodeableConcept", "code", o)

                        val codeObj = JSONObject()
                        codeObj.put("code", rElem.get("code"))
                        if (rElem.has("display")) {
                            codeObj.put("display", rElem.get("display"))
                        }
                        if (rElem.has("system")) {
                            codeObj.put("system", rElem.getString("system"))
                        }

                        val org = utils.getOrganization(npiList, resource)
                        val provider = utils.getProvider(npiList, resource)
                        // the condition factory reads them from the resource
                        org?.let { resource.put("facility_npi", it.value) }
                        provider?.let { resource.put("provider_npi", it.value) }
                        // getNpis runs after the facility and provider keys are written, so it
                        // reads the updated resource.
                        val npis = utils.getNpis(npiList, resource)

                        val outArray = JSONArray()
                        outArray.put(codeObj)
                        val code = JSONObject()
                        code.put("coding", outArray)
                        jObj.put("code", code)

                        // sourceId is the current care service's id, or "Unknown" when no service
                        // is set.
                        val cS = api.currentCareService
                        if (cS != null) {
                            if (jObj.put("sourceId", cS.id) == null) jObj.put("sourceId", "Unknown")
                        } else {
                            jObj.put("sourceId", "Unknown")
                        }

                        if (api.isVerbose) {
                            Log.d("verbose", "jObj=$jObj")
                            Log.d(TAG, "UnitedHealthcareConditionParser")
                        }

                        if (api.isVerbose) {
                            Log.d("verbose", "codesArray=$codesArray")
                            Log.d(TAG, "codesArray=$codesArray")
                        }
                        // The condition is appended to dataManager's healthObjects array, which
                        // must already exist, since getJSONArray throws otherwise.
                        api.dataManager.getJSONArray("healthObjects").put(jObj)

                        // create an object for the web
                        val obj = JSONObject()
                        if (api.isVerbose) {
                            Log.d("verbose", "building object for the web $resource")
                            Log.d(TAG, "building object for the web $resource")
                        }
                        // The web object shares the condition's id. It takes resourceType and code
                        // from jObj and carries the resource's NPI array and a condition type
                        // hint.
                        obj.put(OutputModelConstants.id, id)
                        obj.putValue("resourceType", jObj)
                        obj.putObject("code", jObj)
                        obj.put("npiArray", npis)
                        obj.put("type_hint", OutputModelConstants.condition)
                        obj.put(OutputModelConstants.id, id)
                        // originalMap and the codes object are keyed by the same id, so a web
                        // entry can be traced back to its source resource. Every diagnosis of one
                        // resource maps to that same resource object.
                        originalMap[id] = resource
                        api.internalDataManager.getJSONObject("codes").put(jObj.getString("id"), obj)
                    }

                }
            }
        }
    }
}
