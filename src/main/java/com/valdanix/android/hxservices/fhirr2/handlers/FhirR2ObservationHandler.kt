/*
 * Turns one raw FHIR R2 Observation into its parsed form and files it in per-source stores.
 * handle() parses the resource and drops results that lack an id. It then picks the healthObjects
 * array and codes object of the store named by emrKey and appends the parsed object. Only when the
 * result carries a code is it recorded in the codes object, with the raw resource put in
 * originalMap under the same id.
 */
package com.valdanix.android.hxservices.fhirr2.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2ObservationParser
import com.valdanix.android.hxservices.public_models.common.ProgressListener

import org.json.JSONObject

class FhirR2ObservationHandler(
    var emrKey:Int,
    val api: Api,
    val resource: JSONObject,
    val originalMap:MutableMap<String,JSONObject>
) {
    private var TAG = "FhirR2ObservationHandler"

    fun handle(){
        if(api.isVerbose){
            Log.d("verbose" ,"$TAG, handle()")
            Log.d(TAG , "$TAG, handle()")
        }
        val parser = FhirR2ObservationParser(api)
        val parsed = parser.parse(resource)

        if(parsed != null){
            if(api.isVerbose){
                Log.d("verbose" , parsed.toString())
                Log.d(TAG , "$TAG$parsed")
            }
            if( !parsed.has("id")) {
                if (api.isVerbose) {
                    Log.d("verbose", "id is null returning")
                    Log.d(TAG, "id is null returning")
                }
                return
            }
               // These defaults cover UnitedHealthcare and any other key; only Humana and Epic
               // switch to their own data and codes managers.
               var healthObjects = api.dataManager.getJSONArray("healthObjects")
            var codesHolder = api.internalDataManager.getJSONObject("codes")
            when(emrKey){
                ProgressListener.keyHumana->{
                    healthObjects = api.humanaApi.dataManager.getJSONArray("healthObjects")
                    codesHolder = api.humanaApi.codesDataManager.getJSONObject("codes")
                }
                ProgressListener.keyUnitedHealthcare->{

                }
                ProgressListener.keyEpic->{
                    healthObjects = api.epicApi.dataManager.getJSONArray("healthObjects")
                    codesHolder = api.epicApi.codesDataManager.getJSONObject("codes")
                }
                else->{

                }
            }
            // The object is appended before the code check, so an Observation without a code still
            // reaches healthObjects but never codesHolder or originalMap.
            healthObjects.put(parsed)
            if(!parsed.has("code"))
                return

            if(api.isVerbose){
                Log.d("verbose" , "sending to web $parsed")
                Log.d(TAG , "sending to web $parsed")
            }
            val id = parsed.getString("id")
            if(id == "TasLnUgc4VDoX2znH08gdN2ybTe8UqRcFyrm--J3KFrxsz2oBslaGtwtTrvBXSFLyB")
                Log.d("obs","found")
            if(id == "I2-XMVNQPZLE7QHXU2HHUBES5NZXLFQEPV65YVX2RQMQHM7KPY67TNA0000")
                Log.d("tag","original id")
            // Both stores are keyed by id, so a repeated id replaces the earlier entry.
            codesHolder.put(id, parsed)
            originalMap.put(id , resource)

        }
    }

}
