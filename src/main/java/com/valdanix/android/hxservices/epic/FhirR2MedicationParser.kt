/*
 * Fills in medication codes for medication statements and orders taken from the data manager's
 * healthObjects array. For each such resource carrying medicationReference.reference, it fetches
 * the referenced resource with the caller's token and parameters. It then puts the fetched JSON on
 * the resource as "code" and records id, resourceType and the fetched code under the resource id
 * in the internal data manager's "codes" object. A failed fetch is logged and the loop moves on to
 * the next resource.
 */
package com.valdanix.android.hxservices.epic

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils

import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class FhirR2MedicationParser(val api: Api) {

    var utils = FhirR2Utils(api)


    val TAG = "FhirR2MedicationParser"

    /**
     * Requests run one at a time in array order, each with the same accessToken and
     * rawRequestParams.
     */
    fun getMedicationReferences(accessToken: String, rawRequestParams: HashMap<String, String>) {
        val resources: JSONArray = api.getDataManager().getJSONArray("healthObjects")

        val count = resources.length()
        for (i in 0 until count) {
            var resource: JSONObject = resources.getJSONObject(i)
            // Resources without a resourceType are skipped. For typed ones the id is read with
            // getString, so a missing id throws JSONException.
            if (resource.has("resourceType")) {
                var id = resource.getString("id")
                var resourceType = resource.getString("resourceType")
                if (api.isVerbose()) {
                    Log.d("verbose", "$TAG resourceType=$resourceType")
                    Log.d(TAG, "resourceType=$resourceType $resource")
                }

                // The match ignores case, so "MedicationOrder" and "medicationorder" both qualify.
                if (resourceType.lowercase(Locale.getDefault()) == "medicationstatement" || resourceType.lowercase(
                        Locale.getDefault()
                    ) == "medicationorder"
                ) {
                    //repair public_models
                    if (resource.has("medicationReference")) {
                        var medicationReference = resource.getJSONObject("medicationReference")
                        if (api.isVerbose()) {
                            Log.d("verbose", "$TAG medicationReference=$medicationReference")
                            Log.d(TAG, "medicationReference=$medicationReference")
                        }

                        if (medicationReference.has("reference")) {
                            var reference=medicationReference.getString("reference")

                            // In mock mode a fixed host prefix in the reference is swapped for
                            // api.getBaseUrl(), so the request targets that base URL instead.
                            if(api.isMock()){
                                reference=reference.replace("https://epicproxy-pub.et0502.epichosted.com",api.getBaseUrl())
                            }

                            val response = api.executeRawRequest(accessToken, reference, rawRequestParams)


                            // Only status 200 counts as success, and any other status is just
                            // logged.
                            if (response.statusCode == 200) {
                                var res = JSONObject(response.data)

                                // The whole fetched resource, not only its code field, is put
                                // under "code" on the resource.
                                resource.putObject("code", res)//modify the public_models to have the actual code which is located from the fetched reference

                                var refRes: JSONObject = if(res.has("")){
                                    Log.d("Tag","ters")
                                    res
                                }else{
                                    res
                                }

                                //store the fetched code under the resource id
                                var mRef = JSONObject()
                                mRef.put("id", resource.getString("id"))
                                mRef.put("resourceType", resource.getString("resourceType"))
                                // Throws JSONException if the fetched resource has no code object,
                                // and by then the resource has already been given its "code".
                                mRef.put("code", refRes.getJSONObject("code"))
                                // Entries are keyed by resource id, so a later resource with the
                                // same id overwrites the earlier entry.
                                api.getInternalDataManager().getJSONObject("codes").put(id,mRef)


                            } else {
                                Log.d(TAG, "Reference failed " + response.statusCode + ", error=" + response.error)
                            }

                        }


                    }
                }

            }

        }



    }
}
