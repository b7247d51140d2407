/*
 * Fetches VA observations with the stored VA login and merges them into the app's current health
 * data, then stores the result encrypted. The current health data is first serialized to JSON and
 * rebuilt into a saved object, and healthData is reset to empty. With no stored login, the saved
 * object is put back and the method returns. Otherwise the VA result replaces or extends
 * healthData, chosen by comparing the source ids of the first objects. Any exception is traced and
 * healthData is rebuilt from the JSON snapshot.
 */
package com.valdanix.ibb.summary.observations

import android.util.Log
import com.google.gson.Gson
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import java.util.Locale
import org.json.JSONObject

class VaObservations(var api: Api) {
    fun get() {
        var json : String? = null

        try {
            api.dataManager.data

            // The JSON string is kept outside the try so the catch block can rebuild the
            // pre-request health data from it.
            json = Gson().toJson(api.dataManager.data.healthData, HealthData::class.java)
            val savedHealthData = HxServices.api.createHealthObject(JSONObject(json))
            HxServices.clearCache()
            // healthData starts empty here; when the sources differ, the VA observations are added
            // to this empty object.
            api.dataManager.data.healthData = HealthData()
            // A null result from getAuth means no VA login is stored for this user, so the saved
            // data goes back unchanged and no request is made.
            val storedAuthInfo = api.sharedPreferencesUtilsKeys.getAuth(
                "va_auth_info", api.userid,api.aesEncrypter, VaAuthInfo::class.java) ?: run {
                api.dataManager.data.healthData = savedHealthData
                return
            }
            val info = storedAuthInfo as VaAuthInfo

            val auth = VaAuth(
                info.accessToken,info.expiresIn, info.tokenType,
                info.scope, info.state, info.refreshToken, info.patient,false)

            // The listener only logs progress; the result is returned by the call and used
            // directly below.
            val vaHealthData = HxServices.vaApi.createObservations(auth,object: ProgressListener{
                override fun transformProgress(emrKey: Int, progressListenerId: Int) {
                    Log.d("observations", "transforming()")
                }

                override fun downloadProgress(emrKey: Int, progressListenerId:Int) {
                    Log.d("observations", "downloading...")
                }

                override fun parsingProgress(emrKey: Int, progressListenerId:Int) {
                    Log.d("observations", "parsing...")
                }

                override fun progress(emrKey: Int, message: String?) {
                    Log.d("observations", "parsing...")
                }

                override fun complete(emrKey: Int) {
                    Log.d("observations", "complete()")
                }

            })


            // Example: 3 saved objects from source A and 5 VA objects from source B, 2 of type
            // "Observation", leave healthData with those 2. Saved objects with an empty VA result
            // leave healthData empty.
            if(savedHealthData.healthObjects.size > 0) {
                if (vaHealthData.healthObjects.size > 0) {
                    // A different source for the first objects means the records come from
                    // separate origins, so only the VA observations are kept: the other records
                    // stay in their own provider's observations file.
                    if (savedHealthData.healthObjects[0].sourceId() != vaHealthData.healthObjects[0].sourceId()){
                        vaHealthData.healthObjects.forEach {
                            // The type is lowercased with the default locale, so "Observation" and
                            // "OBSERVATION" both match.
                            if (it.type().lowercase(Locale.getDefault()) == "observation"){
                                api.dataManager.data.healthData.healthObjects.add(it)
                            }
                        }
                    }else{
                        api.dataManager.data.healthData = vaHealthData
                    }
                }
            }else{
                api.dataManager.data.healthData = vaHealthData
            }

            val lighthouseDataManager = api.dataManager.vaLighthouseDataManager
            // A null lighthouse manager throws here and falls into the catch, which restores the
            // saved data.
            lighthouseDataManager!!.storeObservations(api.aesEncrypter, api.dataManager.data)
        } catch (e: Exception) {
            api.trace("VaObservations", "get: observations not stored: $e")
            // Restore the health data saved before the VA request
            if (json != null) {
                try {
                    api.dataManager?.data?.healthData =
                        HxServices.api.createHealthObject(JSONObject(json))
                }catch (e: Exception){
                    e.message?.let { Log.d("test", it) }
                }
            }
        }
    }
}
