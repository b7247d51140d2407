/*
 * Loads care services off the main thread and posts the result to one of two LiveData observables.
 * It parses a JSON map of group name to service list from HxServices, and the user's preferred
 * services from shared preferences. It then builds a lookup keyed by service id and by selected
 * emrType names. The lookup is saved to preferences and assigned to the Api before the success
 * value is posted, so success observers find api.sourceIdCareServicesMap already filled. An
 * HxException is posted to the error observable instead; other exceptions are not caught here, and
 * onResume does nothing.
 */
package com.valdanix.ibb.care_services

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.ibb.api.Api
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.HashMap
import java.util.Locale

/**
 * Retrieve CareServices, extract, and hold both the miscellaneous Careservices and a list of known preferred
 * CareServices.
 *
 *  The publics:
 *                      fun getCareServices(api: Api)
 *                      fun onResume()
 *
 *  Observables:
 *                      val loadDataSuccessNotifier: MutableLiveData<CareServices.CareServicesData>
 *                      val loadDataErrorNotifier: MutableLiveData<HxException>
 *
 */
class CareServicesViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    // Observables

    val loadDataSuccessNotifier: MutableLiveData<CareServices.CareServicesData> = MutableLiveData()
    /**
     * Set only from the HxException catch in getCareServices, always on the UI thread.
     */
    val loadDataErrorNotifier: MutableLiveData<HxException> = MutableLiveData()

    // Load functions

    fun getCareServices(api: Api) {

        // doAsync runs this block on a background thread, and each uiThread block hands its result
        // back to the main thread.
        doAsync {
            try {
                // The services JSON comes from HxServices.api, while the api parameter is used
                // only for preferences and for storing the lookup.
                val serviceListJson: String = HxServices.api.careServices
                val groupType =
                    object : TypeToken<Map<String, List<CareService>>>() {}.type
                // Parse the service groups into a Map of key to list of services
                val careServicesMap: Map<String, List<CareService>> =
                    Gson().fromJson<Map<String, List<CareService>>>(serviceListJson, groupType)

                val prefServiceListJson: String = api.sharedPreferencesUtils.myCareServicesList
                val prefServiceType =
                    object : TypeToken<List<CareService>>() {}.type

                val myPreferredServices: MutableList<CareService> =
                    Gson().fromJson<MutableList<CareService>>(prefServiceListJson, prefServiceType)

                // Later puts overwrite earlier ones, so a key shared by several services keeps the
                // last one iterated. For example, with two services whose emrType is MEDICARE, the
                // second one found is stored under "MEDICARE".
                val serviceSourceIdHash = HashMap<String, CareService>()

                /**
                 * Construct the returned CareServicesData object.
                 */
                val cs = CareServices.CareServicesData(careServicesMap, myPreferredServices)

                //
                //  Run in background queue
                //
                for (entry: Map.Entry<String, List<CareService>> in careServicesMap.entries) {
                    val key: String = entry.key
                    val serviceList: List<CareService> = entry.value

                    for (service: CareService in serviceList) {
                        serviceSourceIdHash.put(service.id, service)
                        // This only logs and does not change the lookup.
                        if (service.displayName.lowercase(Locale.getDefault()).indexOf("kaiser") != -1) {
                            Log.d("kaiser", "id=" + service.id + ", type=" + service.displayName)
                        }
                        // Only these six emrType values get an alias key; a service with any other
                        // type is stored under its id alone.
                        if (service.emrType == "MEDICARE") {
                            serviceSourceIdHash.put("MEDICARE", service)
                        } else if (service.emrType == "VA_LIGHTHOUSE") {
                            serviceSourceIdHash.put("VA_LIGHTHOUSE", service)
                        } else if (service.emrType == "HUMANA") {
                            serviceSourceIdHash.put("HUMANA", service)
                        } else if (service.emrType == "HEALTH_PARTNERS") {
                            serviceSourceIdHash.put("HEALTH_PARTNERS", service)
                        } else if (service.emrType == "VA") {
                            serviceSourceIdHash.put("VA", service)
                        } else if (service.emrType == "TRICARE") {
                            serviceSourceIdHash.put("TRICARE", service)
                        }
                    }
                }
                // Added after the loop, so this entry replaces any parsed service stored under the
                // "SelfEntered" key.
                serviceSourceIdHash.put(
                    "SelfEntered", CareService(
                        "SelfEntered",
                        "SelfEntered", "SelfEntered", null, "",
                        "", "", null, true, "SelfEntered", "SelfEntered"
                    )
                )
                // The map is persisted first, then set on the Api in memory, and both happen
                // before success is posted.
                api.sharedPreferencesUtils.saveSourceIdCareServiceMap(serviceSourceIdHash)
                api.sourceIdCareServicesMap = (serviceSourceIdHash)
                Log.d("mapsize", "mapsize=" + api.sourceIdCareServicesMap.size)
                // LiveData.value may only be set on the main thread, which is why the post goes
                // through uiThread instead of being set from the background block.
                uiThread {
                    loadDataSuccessNotifier.value = cs
                }

            } catch (e: HxException) {
                uiThread {
                    loadDataErrorNotifier.value = e
                }

            }
        }
    }

    /**
     * Android lifecycle
     */

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }
}
