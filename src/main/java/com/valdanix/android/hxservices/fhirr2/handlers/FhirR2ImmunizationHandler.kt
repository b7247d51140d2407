/*
 * Parses one FHIR R2 immunization resource and files it in the JSON stores for its source. handle
 * drops null results and results without an id, then appends the parsed object to the
 * healthObjects array chosen by emrKey. It builds a summary with type_hint "immunization", whose
 * vaccine code goes in under OutputModelConstants.code via putObjectRenameTo. The raw resource is
 * recorded in originalMap and the summary is put into the codes object, both keyed by the result's
 * id. A repeated id therefore overwrites those two entries while the array gains another element.
 */
package com.valdanix.android.hxservices.fhirr2.handlers

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2ImmunizationParser
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import org.json.JSONObject

class FhirR2ImmunizationHandler(val emrKey: Int, val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>) {
    private var TAG = FhirR2ImmunizationHandler::class.java.simpleName

    fun handle() {
        if(api.isVerbose()) {
            Log.d("verbose", "$TAG")
        }
        val parser = FhirR2ImmunizationParser(api)
        val result = parser.parse(resource)
        if(result != null) {
            if(api.isVerbose()) {
                Log.d("verbose", "$TAG")
            }
            if(!result.has("id")) {
                return
            }
            var healthObjectsJSONArray = api.getDataManager().getJSONArray("healthObjects")
            var codesJSONObject = api.getInternalDataManager().getJSONObject("codes")
            // Keys other than Humana and Epic fall through to the api's default data manager and
            // internal codes object.
            when (emrKey) {
                ProgressListener.keyHumana -> {
                    healthObjectsJSONArray = api.getHumanaApi().dataManager.getJSONArray("healthObjects")
                    codesJSONObject = api.getHumanaApi().codesDataManager.getJSONObject("codes")
                }
                ProgressListener.keyEpic -> {
                    healthObjectsJSONArray = api.getEpicApi().dataManager.getJSONArray("healthObjects")
                    codesJSONObject = api.getEpicApi().codesDataManager.getJSONObject("codes")
                }
            }
            healthObjectsJSONArray.put(result)

            val jsonToWeb = JSONObject()

            jsonToWeb.putValue("id",result)
            jsonToWeb.putValue("resourceType", result)
            jsonToWeb.put("type_hint","immunization")
            jsonToWeb.putObjectRenameTo("vaccineCode",OutputModelConstants.code, result)
            val id = result.getString("id")
            if(id=="TVtGyNIYkp0aVnUXrXaG-uI.nlyszci5dVS7m.FqSPEcB")  {
                Log.d("test","art")
            }
            if(id=="TKtDqnk2OKv1DYiUX4RaVrCUpqarNbPni9OUTQLtglxgB")  {
                Log.d("test","art")
            }
            // This is stored before the codes entry, so in this method originalMap holds the
            // source JSON for each id that reaches codes.
            originalMap[id] = resource
            if(api.isVerbose()) {
                Log.d("verbose", "sending to Web $jsonToWeb")
                Log.d(TAG, "sending to Web $jsonToWeb")
            }

            codesJSONObject.put(result.getString("id"), jsonToWeb)
        }
    }
}
