/*
 * Stores one parsed medication request in healthObjects, a summary in codes and the raw resource
 * in originalMap, mirroring the medication dispense handler.
 */
package com.valdanix.android.hxservices.unitedhealthcare.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.unitedhealthcare.parsers.MedicationRequestParser

import org.json.JSONObject

class MedicationRequestHandler(val api: Api,
                        val resource: JSONObject,
                        val originalMap: MutableMap<String,JSONObject>){

    private var TAG   = "MedicationRequestHandler"


    fun handle(){
        if(api.isVerbose){Log.d("verbose","MedicationRequestHandler()")}


        // A null parse result leaves all three stores untouched. A non-null result without an id
        // is appended first and then makes getString throw JSONException.
        val medReqObj: JSONObject? = MedicationRequestParser(api).parse(resource)
        if(medReqObj!=null){
            api.dataManager.getJSONArray("healthObjects").put(medReqObj)
            val webObj = JSONObject().apply{
                put(     "id",                  medReqObj.getString("id"))
                this.putValue("resourceType", medReqObj)
                // The code field keeps its name in the summary, which, like the dispense summary,
                // has no type or type_hint.
                this.putObjectRenameTo("code",    "code"       ,  medReqObj)
            }

            originalMap.put(medReqObj.getString("id"),resource)
            if(api.isVerbose){
                Log.d("verbose","sending to Web $webObj")
                Log.d(TAG,"sending to Web $webObj")
            }
            api.internalDataManager.getJSONObject("codes").put(medReqObj.getString("id"),webObj)
        }
    }
}
