/*
 * Parses one observation resource and stores the parsed object itself, with no separate summary,
 * in both healthObjects and codes. It also remembers the raw resource in originalMap under the
 * parsed id.
 */
package com.valdanix.android.hxservices.unitedhealthcare.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.unitedhealthcare.parsers.ObservationParser

import org.json.JSONObject

class ObservationHandler(val api: Api,
                         val resource: JSONObject,
                         val originalMap: MutableMap<String,JSONObject>){

    private var TAG = "ObservationHandler"


    fun handle(){
        if(api.isVerbose){
            Log.d("verbose", "$TAG, handle()")
            Log.d(TAG, "$TAG, handle()")
        }
        val obsObj = ObservationParser(api).parse(resource)
        if(obsObj != null)
        {
            if(api.isVerbose){
                Log.d("verbose","$obsObj")
                Log.d(TAG,"$TAG$obsObj")
            }
            if(!obsObj.has("id")){
                if(api.isVerbose){
                    Log.d("verbose","id is null returning")
                    Log.d(TAG,      "id is null returning")
                }
                return
            }
            val dataArray  = api.dataManager.getJSONArray("healthObjects")
            val codeObject = api.internalDataManager.getJSONObject("codes")
                dataArray.put(obsObj)
            // An observation with an id but no code is kept in healthObjects only; it gets no
            // codes entry and no originalMap entry.
            if(!obsObj.has("code")){return}
            if(api.isVerbose){
                Log.d("verbose","sending to web ${obsObj}")
                Log.d(TAG,"sending to web ${obsObj}")
            }
            val name = obsObj.getString("id")
            // The same JSONObject instance sits in healthObjects and codes, so a change made
            // through one store shows in the other.
            codeObject.put(obsObj.getString("id"),obsObj)
            originalMap.put(name, resource)
        }
    }
}
