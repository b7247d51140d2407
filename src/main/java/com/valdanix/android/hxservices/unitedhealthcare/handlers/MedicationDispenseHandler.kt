/*
 * Stores one parsed medication dispense in healthObjects, its summary in codes and the raw
 * resource in originalMap. It follows the same steps as the immunization handler but without its
 * id check.
 */
package com.valdanix.android.hxservices.unitedhealthcare.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.unitedhealthcare.parsers.MedicationDispenseParser

import org.json.JSONObject

class MedicationDispenseHandler(val api: Api,
                        val resource: JSONObject,
                        val originalMap: MutableMap<String,JSONObject>){

    private var TAG   = "MedicationDispenseHandler"


    fun handle(){
        if(api.isVerbose){Log.d("verbose","MedicationDispenseHandler()")}


        val medDispenseObj: JSONObject? = MedicationDispenseParser(api).parse(resource)
        if(medDispenseObj!=null){
            // The object is appended before its id is read. A parsed object without an id
            // therefore stays in healthObjects while getString then throws JSONException.
            api.dataManager.getJSONArray("healthObjects").put(medDispenseObj)
            val webObj = JSONObject().apply{
                put(     "id",                  medDispenseObj.getString("id"))
                this.putValue("resourceType", medDispenseObj)
                // The summary's code comes from medicationCodeableConcept; unlike the immunization
                // summary, it carries no type or type_hint.
                this.putObjectRenameTo("medicationCodeableConcept",    "code"       ,  medDispenseObj)
            }

            originalMap.put(medDispenseObj.getString("id"),resource)
            if(api.isVerbose){
                Log.d("verbose","sending to Web $webObj")
                Log.d(TAG,"sending to Web $webObj")
            }
            api.internalDataManager.getJSONObject("codes").put(medDispenseObj.getString("id"),webObj)
        }
    }
}
