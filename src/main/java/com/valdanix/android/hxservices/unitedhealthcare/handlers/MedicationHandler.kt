/*
 * Splits one resource into medication entries, one for each element of its item array that has a
 * sequence. Each item is parsed together with the whole resource, added to healthObjects, and
 * summarised in codes under a name joining the parsed id and the sequence. The NPI values from the
 * constructor's list are merged into internalDataManager's shared npis array.
 */
package com.valdanix.android.hxservices.unitedhealthcare.handlers

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.unitedhealthcare.parsers.MedicationParser
import com.valdanix.android.hxservices.unitedhealthcare.parsers.UnitedUtils

import org.json.JSONObject

class MedicationHandler(val api: Api,
                        val resource: JSONObject,
                        val originalMap: MutableMap<String,JSONObject>,
                        val npiList: List<NpiObj>){

    private val utils  = UnitedUtils()
    private var TAG    = "MedicationHandler"


    fun handle(){
        if(api.isVerbose){Log.d("verbose","MedicationHandler()")}
        // A resource without item produces nothing, and items lacking a sequence are skipped one
        // by one.
        if(!resource.has("item")){return}
        val itemArray = resource.getJSONArray("item")

        for (count in 0 until itemArray.length()){
            val obj         = itemArray.getJSONObject(count)

            if(!obj.has("sequence")){
                continue
            }
            val seq         = obj.getString("sequence")
            val medObj      = MedicationParser(api).parse(obj,resource)
            if(medObj!=null){
                api.dataManager.getJSONArray("healthObjects").put(medObj)
                var webObj = JSONObject()
                val npiArr = utils.getNpis(npiList, resource)
                // Keying by id plus sequence keeps items of the same resource apart in codes; for
                // example, id abc with sequence 2 gives abc_seq_2.
                val name    = medObj.getString("id")+"_seq_"+seq
                    webObj.put("id",name)
                    webObj.put("sequence",seq)
                    webObj.put("type","medication")
                    webObj.put("type_hint","medication")
                    webObj.put("resourceType","medication")
                    webObj.put("npiArray",npiArr)
                utils.getOrganization(npiList, resource)
                utils.getProvider(npiList, resource)

                // getJSONObject throws JSONException if the parsed object has no code, and by then
                // the object has already been added to healthObjects.
                webObj.put(     "code",           medObj.getJSONObject("code"))
                // Only the first resource seen for an id is kept here, whereas the other handlers
                // overwrite it.
                if(!originalMap.containsKey(medObj.getString("id"))) {
                    originalMap.put(medObj.getString("id"), resource)
                }

                if(api.isVerbose){
                    Log.d("verbose","sending to Web $webObj")
                    Log.d(TAG,"sending to Web $webObj")
                }
                api.internalDataManager.getJSONObject("codes").put(name,webObj)
                val npiJsonArr           = api.internalDataManager.getJSONArray("npis")
                // add each NPI value only once
                npiList.forEach{ npiObj ->

                    if(npiList.size != 0) {
                        var found     = false
                        // This is a linear scan of the shared array. With npis holding 1 and the
                        // list holding 1 and 2, only 2 is appended. The merge runs again for every
                        // item, but the scan keeps repeats out.
                        for (count in 0 until npiJsonArr.length()){
                            val npi = npiJsonArr.getString(count)
                            if(npi == npiObj.value){
                                found = true
                                break
                            }
                        }
                        if(!found) {
                            npiJsonArr.put(npiObj.value)
                        }
                    }else{
                        npiJsonArr.put(npiObj.value)
                    }
                }
            }
        }
    }
}
