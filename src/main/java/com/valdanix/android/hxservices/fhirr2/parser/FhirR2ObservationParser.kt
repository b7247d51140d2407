/*
 * Builds one output object from an Observation JSON resource, keyed off the first coding entry in
 * its code that carries a code. parse rejects other resource types, as well as resources with no
 * code or no coding list, by returning null. The code is used both to decide whether an output
 * object exists and to look up a flowsheet row for logging. When the resource has a component
 * array, a separate object holding the raw components is returned instead of the per-code entry.
 */
package com.valdanix.android.hxservices.fhirr2.parser

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils

import org.json.JSONObject

class FhirR2ObservationParser(api: Api) : FhirR2TypeParser {
    private val TAG = "FhirR2ObservationParser"
    var api: Api

    init {
        this.api = api
    }


    private fun addValue(resource: JSONObject, key: String, jsonObject: JSONObject) {
        if (resource.has(key)) {
            jsonObject.put(key, resource.getString(key))
        }
    }

    /**
     * Accepted resources must have an id, because getString("id") below throws when it is absent.
     */
    override fun parse(resource: JSONObject): JSONObject? {
        if (resource.has("resourceType")) {
            val resourceType = resource.getString("resourceType")
            if (resourceType != "Observation") {
                return null
            }
        }

        var fhirr2Utils = FhirR2Utils(api)

        if (api.isVerbose) {
            Log.d("verbose", TAG + ", parse()")
            Log.d(TAG, TAG + ", parse()")
        }

        if (!resource.has("code")) {
            return null
        }
        val id = resource.getString("id")
        if (id == "I2-XMVNQPZLE7QHXU2HHUBES5NZXLFQEPV65YVX2RQMQHM7KPY67TNA0000") {
            Log.d("tag", "original id")
        }
        var code: String? = null
        val codes = resource.getJSONObject("code")
        // Stays null unless some coding has a code. With no such coding, the method returns null,
        // or returns the component object when components exist.
        var obxEntry: JSONObject? = null
        if (codes.has("coding")) {
            val codesA = codes.getJSONArray("coding")
            val hlen = codesA.length()
            var hi = 0
            // Only the first coding that carries a code is used
            while (hi < hlen) {
                val coding = codesA.getJSONObject(hi)
                if (coding.has("code")) {
                    code = coding.getString("code")
                    obxEntry = JSONObject()
                    Log.d("loinccodes",code.toString())
                    if(code == "2965-2") {
                        Log.d("Tab","urinalisys specific gravity")
                    }
                    if(code == "5778-6") {
                        Log.d("Tab","urinalisys color")
                    }
                    when (code) {
                        "8480-6", "8462-4", "55284-4" -> Log.d("Tab", "sdfsd")

                        "5778-6" -> Log.d("Tab", "sdfsd")

                    }
                    if (code.equals("2965-2")) {
                        Log.d("test", "ssdf")
                    }
                    if (code.equals("5811-5")) {
                        Log.d("test", "ssdf")
                    }
                    if (code.equals("50562-8")) {
                        Log.d("test", "ssdf")
                    }
                    Log.d("codes", code)
                    break
                }
                ++hi
            }
        } else {
            return null
        }


        // Copies id and resourceType, plus the whole code object with all of its codings, not just
        // the chosen code.
        if (obxEntry != null) {
            obxEntry.putValue("id", resource)
            obxEntry.putValue("resourceType", resource)
            obxEntry.put("code", codes)


            if (resource.has("valueQuantity")) {
                val valueQuantity = resource.getJSONObject("valueQuantity")
                obxEntry.put("valueQuantity", valueQuantity)
            }

            // effectiveDateTime is read here only to build the log line and is not written into
            // obxEntry. valueQuantity is put again with the same value it got just above.
            if (resource.has("effectiveDateTime")) {
                var valueQuantity: JSONObject? = null
                if (resource.has("valueQuantity")) {
                    valueQuantity = resource.getJSONObject("valueQuantity")
                    obxEntry.put("valueQuantity", valueQuantity)
                }
                var date = resource.getString("effectiveDateTime")

                // The lookup key is the chosen code prefixed with "HX", for example "HX8480-6",
                // and it goes through HxServices.api rather than this parser's api field.
                val flowsheetRow = HxServices.api.getHxLoinc("HX" + code)?.let { it }
                if(valueQuantity != null) {
                    Log.d("datetime", "id=$id  date=$date code=$code $valueQuantity $flowsheetRow")
                } else {
                    Log.d("datetime", "id=$id  date=$date code=$code no valueQuantity $flowsheetRow")
                }
            }
            if (resource.has("valueCodeableConcept")) {
                val valueCodeableConcept = resource.getJSONObject("valueCodeableConcept")
                obxEntry.put("valueCodeableConcept", valueCodeableConcept)
            }



            if (api.isVerbose) {
                Log.d("verbose", "sending to web$obxEntry")
                Log.d(TAG, "sending to web$obxEntry")

            }
        }
        // The safe call means referenceRange is kept only when a coded entry was created.
        if (resource.has("referenceRange")) {
            var referenceRange = resource.getJSONArray("referenceRange")
            obxEntry?.put("referenceRange", referenceRange)
        }

        if (id == "I2-XMVNQPZLE7QHXU2HHUBES5NZXLFQEPV65YVX2RQMQHM7KPY67TNA0000") {
            Log.d("t", "ddd")
        }

        // For resources with components, retur replaces obxEntry entirely. valueQuantity,
        // valueCodeableConcept and referenceRange copied above therefore never reach the caller in
        // that case.
        if (resource.has("component")) {
            var component = resource.getJSONArray("component")
            if (resource.has("code")) {
                var retur = JSONObject()
                Log.d("component", resource.toString())

                retur.putValue("id", resource)
                retur.putValue("resourceType", resource)
                retur.put("code", codes)
                retur.put("component", component)

                val clen = component.length()
                var ci = 0
                while (ci < clen) {
                    val item = component.getJSONObject(ci)
                    if (item.has("code")) {
                        val codes2 = item.getJSONObject("code")

                        val obxEntry2 = JSONObject()
                        obxEntry2.putValue("id", resource)
                        obxEntry2.putValue("resourceType", resource)
                        obxEntry2.put("code", codes)
                        Log.d("codes","resp1=$codes")
                    }
                    ++ci
                }
                return retur
            }
        }
        // obxEntry may be null here, for instance when codings exist but none has a code. The log
        // then prints "null" and the method returns null.
        Log.d("observations", obxEntry.toString())
        return obxEntry
    }
}
