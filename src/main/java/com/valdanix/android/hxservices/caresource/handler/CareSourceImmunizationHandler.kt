/*
 * Handles one raw immunization resource: it parses with CareSourceImmunizationParser and the auth,
 * adds the parsed record to healthObjects, then builds a summary keyed by the parsed id in the
 * internal codes object. Before the summary is built, the raw resource's first vaccine coding may
 * have its system rewritten in place. The parser's organization is also copied into the raw
 * resource, so the raw copy kept in originalMap carries both changes.
 */
package com.valdanix.android.hxservices.caresource.handler

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.getObject
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.caresource.parsers.CareSourceImmunizationParser
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import org.json.JSONObject

class CareSourceImmunizationHandler(
    val api: Api,
    val auth: CareSourceAuth,
    val resource: JSONObject,
    val originalMap: MutableMap<String, JSONObject>
) {

    private var TAG = "CareSourceImmunizationHandler"

    fun handle() {
        if (api.isVerbose) Log.d("verbose", "CareSourceImmunizationHandler")

        val result =
            CareSourceImmunizationParser(api).parse(resource, auth)
        if (result == null) return

        if (api.isVerbose) Log.d("verbose", "CareSourceImmunizationHandler")

        if (!result.has("id")) return

        val dataManager = api.getDataManager()
        val healthObjects = dataManager.getJSONArray("healthObjects")
        healthObjects.put(result)

        val hxObject = JSONObject()
        hxObject.putValue("id", result)
        hxObject.putValue("resourceType", result)
        // A resource without vaccineCode stops here, after the parsed record was already added to
        // healthObjects but before originalMap and codes are written.
        if (!resource.has("vaccineCode")) return
        resource.getObject("vaccineCode")?.let { jsonObject ->
            val coding = jsonObject.optJSONArray("coding")
            if (coding != null) {
                // Only the first coding is examined; an empty coding array makes getJSONObject(0)
                // throw a JSONException.
                val jo = coding.getJSONObject(0)
                if (jo.has("code")) {
                    if (jo.has("extension")) {
                        val extensions = jo.getJSONArray("extension")
                        if (extensions != null) {
                            val e = extensions.getJSONObject(0)
                            // Only the first extension is checked; a valueString of CPT4 sets the
                            // CPT URL as system, and a coding without code is left unchanged.
                            if (e.has("valueString") && e.getString("valueString") == "CPT4") {
                                jo.put("system", "http://www.ama-assn.org/go/cpt")
                            }
                        }
                    } else if (jo.has("system")) {
                        val system = jo.getString("system")
                        // Without an extension, the two listed OID systems are replaced by URL
                        // forms, the first by the CVX URL, and any other system is kept as is.
                        if (system == "urn:oid:2.16.840.1.113883.12.292") {
                            jo.put("system", "http://hl7.org/fhir/sid/cvx")
                        } else if (system == "urn:oid:2.16.840.1.113883.6.12") {
                            jo.put("system", "http://www.ama-assn.org/go/cpt")
                        }
                    }
                }
            }
        }
        if (result.has("organization")) {
            resource.put("organization", result.getJSONObject("organization"))
        }
        hxObject.putObjectRenameTo("vaccineCode", "code", resource)
        hxObject.put("type_hint", "immunization")
        val id = result.getString("id")
        originalMap.put(id, resource)
        if (api.isVerbose) {
            Log.d("verbose", "sending to Web $hxObject")
            Log.d(TAG, "sending to Web $hxObject")
        }

        val idManager = api.getInternalDataManager()
        idManager.getJSONObject("codes").put(result.getString("id"), hxObject)
    }
}
