/*
 * Stores one parsed procedure in healthObjects, a summary in codes and the raw resource in
 * originalMap, with the last two keyed by the parsed id.
 */
package com.valdanix.android.hxservices.unitedhealthcare.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObject
import com.valdanix.android.hxservices.unitedhealthcare.parsers.ProcedureParser

import org.json.JSONObject

class ProcedureHandler(val api: Api,
                       val resource: JSONObject,
                       val originalMap: MutableMap<String, JSONObject> ){


    private var TAG = "ProcedureHandler"

    fun handle(){
        if(api.isVerbose){Log.d("verbose","ProcedureHandler()")}
        // A null parse result stores nothing. A parsed object without an id is appended first and
        // then makes getString throw JSONException.
        val procedureObj: JSONObject? = ProcedureParser(api).parse(resource)
        if(procedureObj!= null){
            api.dataManager.getJSONArray("healthObjects").put(procedureObj)
            val webObj = JSONObject().apply{
                put("id", procedureObj.getString("id"))
                // resourceType and type are fixed to procedure rather than copied from the parsed
                // object. Only the code is taken from it, and no type_hint is set.
                put("resourceType",    "procedure")
                put("type",            "procedure")
                this.putObject("code",procedureObj)
            }

            originalMap.put(procedureObj.getString("id"),resource)
            if(api.isVerbose){
                Log.d("verbose","sending to Web $webObj")
                Log.d(TAG,"sending to Web $webObj")
            }
            api.internalDataManager.getJSONObject("codes").put(procedureObj.getString("id"),webObj)
        }
    }
}
