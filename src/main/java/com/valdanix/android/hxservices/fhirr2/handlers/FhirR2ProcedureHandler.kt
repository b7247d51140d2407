/*
 * Parses one FHIR R2 Procedure and files it much like an Observation, but with a stricter gate and
 * a smaller record in the codes store. handle() drops results missing either id or code, so
 * healthObjects receives only coded procedures. The full parsed object goes to the healthObjects
 * array chosen by emrKey. The codes object gets a summary holding id, resourceType, issue, code
 * and a "procedure" type hint, and originalMap gets the raw resource under the same id.
 */
package com.valdanix.android.hxservices.fhirr2.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putArray
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2ProcedureParser
import com.valdanix.android.hxservices.public_models.common.ProgressListener

import org.json.JSONObject

class FhirR2ProcedureHandler(
    val emrKey: Int,
    val api: Api,
    val resource: JSONObject,
    val originalMap: MutableMap<String, JSONObject>

) {
    private var TAG: String = "FhirR2ProcedureHandler"

    fun handle(){
        if(api.isVerbose){
            Log.d("verbose" ,"$TAG, handle()")
            Log.d(TAG , "$TAG, handle()")
        }
        val parser = FhirR2ProcedureParser(api)
        val parsed = parser.parse(resource)
        if(parsed != null){
            if(this.api.isVerbose){
                Log.d("verbose" , parsed.toString())
                Log.d(TAG , "$TAG$parsed")
            }
            if(!parsed.has("id")) {
                if (this.api.isVerbose) {
                    Log.d("verbose", "id is null returning")
                    Log.d(TAG, "id is null returning")
                }
                return
            }
            // This is checked before any store is touched, unlike the Observation handler, which
            // appends to healthObjects first.
            if(!parsed.has("code"))
                return

            var healthObjects = api.dataManager.getJSONArray("healthObjects")
            var codesHolder = api.internalDataManager.getJSONObject("codes")
            // UnitedHealthcare has no branch here and falls into else, keeping the default
            // managers.
            when(emrKey){
                ProgressListener.keyHumana->{
                    healthObjects = api.humanaApi.dataManager.getJSONArray("healthObjects")
                    codesHolder = api.humanaApi.codesDataManager.getJSONObject("codes")
                }
                ProgressListener.keyEpic->{
                    healthObjects = api.epicApi.dataManager.getJSONArray("healthObjects")
                    codesHolder = api.epicApi.codesDataManager.getJSONObject("codes")
                }
                else->{

                }
            }
            healthObjects.put(parsed)
            val tmpObj = JSONObject()
            tmpObj.putValue("id", parsed)
            tmpObj.putValue("resourceType", parsed)
            tmpObj.putArray("issue" , parsed)
            tmpObj.put("type_hint" , "procedure")
            if(parsed.has("code")) {
                tmpObj.put("code", parsed.getJSONObject("code"))
            }

            val id = parsed.getString("id")

            // The id is written with getString after putValue, so the summary's id is the same
            // string used as the key below.
            tmpObj.put("id",id)
            originalMap.put(id , resource)
            if(api.isVerbose){
                Log.d("verbose" , "sending to web $tmpObj")
                Log.d(TAG , "sending to web $tmpObj")
            }

            codesHolder.put(parsed.getString("id"), tmpObj)
        }
    }

}
