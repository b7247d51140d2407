/*
 * Decodes one raw immunization resource with ImmunizationParser and files the result into three
 * stores that share its id. The decoded object is appended to healthObjects. A summary holding id,
 * resourceType and code goes into the codes map, keyed by that id. The raw resource goes into
 * originalMap under the same id. For the Humana EMR key, the Humana API's own data managers
 * receive the data instead of the general ones.
 */
package com.valdanix.android.hxservices.humana

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.humana.parser.ImmunizationParser
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import org.json.JSONObject

class ImmunizationHandler(
    val emrKey:Int, val api: Api, val resource: JSONObject, val originalMap: MutableMap<String, JSONObject>
) {
    private var TAG = "ImmunizationHandler"

    fun handle() {
        if (api.isVerbose()) Log.d("verbose", "ImmunizationHandler")
        val parser: ImmunizationParser = ImmunizationParser(api)
        val decodedJSON: JSONObject? = parser.parse(resource)

        if (decodedJSON != null) {
            if (api.isVerbose()) {
                Log.d("verbose", "ImmunizationHandler")
            }
            // A decoded object without an id is dropped before anything is stored, so none of the
            // three stores gets a partial record.
            if (!decodedJSON.has("id")) return
            var healthObjects = api.getDataManager().getJSONArray("healthObjects")
            var codeMap = api.getInternalDataManager().getJSONObject("codes")
            // Humana records are kept in the Humana API's own data managers
            if(emrKey == ProgressListener.keyHumana) {
                healthObjects = api.getHumanaApi().dataManager.getJSONArray("healthObjects")
                codeMap = api.getHumanaApi().codesDataManager.getJSONObject("codes")
            }
            healthObjects.put(decodedJSON)
            // The summary is built by passing each key together with decodedJSON to putValue or
            // putObject.
            val resourceJSON: JSONObject = JSONObject()
            resourceJSON.putValue("id", decodedJSON)
            resourceJSON.putValue("resourceType", decodedJSON)
            resourceJSON.putObject("code", decodedJSON)
            var id: String = decodedJSON.getString("id")
            originalMap.put(id, resource)
            if (api.isVerbose()) {
                Log.d("verbose", "sending to Web $resourceJSON")
                Log.d(TAG, "sending to Web $resourceJSON")
            }

            // JSONObject.put replaces any earlier entry under the same id, while healthObjects.put
            // appends. A resource handled twice therefore leaves one codes entry but two
            // healthObjects entries.
            codeMap.put(decodedJSON.getString("id"), resourceJSON)
        }
    }

}
