/*
 * Decodes one medication request resource with MedicationRequestParser and stores the result. The
 * decoded object goes into healthObjects. A summary of id, resourceType and code goes into the
 * codes map, keyed by the decoded id. The raw resource goes into originalMap under that same id.
 * The Humana EMR key redirects both stores to the Humana API's data managers. A null parse result
 * stores nothing.
 */
package com.valdanix.android.hxservices.humana

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.humana.parser.MedicationRequestParser
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import org.json.JSONObject

class MedicationRequestHandler(
    val emrKey:Int,val api: Api, val resource: JSONObject,  val originalMap: MutableMap<String, JSONObject>
) {
    private var TAG = "MedicationRequestHandler"
    fun handle() {

        var parser: MedicationRequestParser = MedicationRequestParser(api)
        var decodedJSON: JSONObject? = parser.parse(resource)
        if(decodedJSON != null) {
            var healthObjects = api.getDataManager().getJSONArray("healthObjects")
            var codeMap = api.getInternalDataManager().getJSONObject("codes")
            // Humana records are kept in the Humana API's own data managers
            if(emrKey == ProgressListener.keyHumana) {
                healthObjects = api.getHumanaApi().dataManager.getJSONArray("healthObjects")
                codeMap = api.getHumanaApi().codesDataManager.getJSONObject("codes")
            }
            // The object is appended before the id check. A decoded object without an id still
            // lands in healthObjects, while codeMap and originalMap get nothing for it.
            healthObjects.put(decodedJSON)

            var resourceJSON: JSONObject = JSONObject()
            if(decodedJSON.has("id"))  {
                var id: String = decodedJSON.getString("id")
                resourceJSON.put(OutputModelConstants.id, id)
                resourceJSON.putValue("resourceType", decodedJSON)
                resourceJSON.putObject("code", decodedJSON)
                resourceJSON.put(OutputModelConstants.id, id)
                // Keying originalMap and codeMap by the same decoded id lets a summary be matched
                // back to its source resource. A repeated id replaces the earlier entries in both
                // maps.
                originalMap.put(id,resource)
                codeMap.put(decodedJSON.getString("id"), resourceJSON)
            } else {
                // A missing id is reported only when verbose logging is on; otherwise the case
                // passes silently.
                if(api.isVerbose()) {
                    Log.d("verbose", "no id in resource " + resource)
                    Log.d(TAG, "no id in resource " + resource)
                }
            }

        }

    }

}
