/*
 * Turns one immunization resource into entries in the API's shared stores. The parsed object goes
 * into dataManager's healthObjects array, a small summary goes into internalDataManager's codes
 * object, and the raw resource is remembered in originalMap. The last two are keyed by the parsed
 * id. Parsing uses the auth and NPI list supplied to the constructor.
 */
package com.valdanix.android.hxservices.unitedhealthcare.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.putObjectRenameTo
import com.valdanix.android.hxservices.putValue
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.unitedhealthcare.parsers.ImmunizationParser
import com.valdanix.android.hxservices.unitedhealthcare.parsers.UnitedUtils

import org.json.JSONObject

class ImmunizationHandler(val auth: UnitedHealthcareAuth,
                          val api: Api,
                          val resource: JSONObject,
                          val originalMap: MutableMap<String,JSONObject>,
                          val npiList: MutableList<NpiObj>){

    private val utils = UnitedUtils()
    private var TAG   = "ImmunizationHandler"

    fun handle(){
        if(api.isVerbose){Log.d("verbose","ImmunizationHandler")}
        val immObj: JSONObject? = ImmunizationParser(api).parse(auth,resource, npiList)
        if(immObj!=null){
            if(api.isVerbose){Log.d("verbose","ImmunizationHandler")}
            // Objects without an id are dropped before anything is stored, because the id is the
            // key for both originalMap and codes.
            if(!immObj.has("id")){return}
            api.dataManager.getJSONArray("healthObjects").put(immObj)
            val webObj = JSONObject().apply{
                this.putValue("id"           , immObj)
                this.putValue("resourceType" , immObj)
                this.putObjectRenameTo("vaccineCode"     , "code"     , immObj)
                put(        "type"           , "immunization")
                put(        "type_hint"      , "immunization")
            }
            // A later immunization with the same id replaces both this raw resource and its codes
            // entry.
            originalMap.put(immObj.getString("id"), resource)
            if(api.isVerbose){
                Log.d("verbose","sending to Web $webObj")
                Log.d(TAG,"sending to Web $webObj")
            }
            api.internalDataManager.getJSONObject("codes").put(immObj.getString("id"),webObj)
        }
    }
}
