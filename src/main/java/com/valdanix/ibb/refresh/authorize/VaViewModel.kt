/*
 * Downloads VA health data for a CareService, either with a stored VaAuthInfo or after exchanging
 * a Uri for one, and reports the outcome through four LiveData fields. The public methods do their
 * work on a background thread with doAsync and set LiveData values only inside uiThread. The
 * private getData keeps a copy of the current health data, empties the data manager, downloads
 * each resource in a fixed order and then parses. On the first error it puts the copy back through
 * restoreDataAfterError. Auth is read from and written to shared preferences under VA_AUTH_INFO,
 * keyed by api.userid and passed api.aesEncrypter.
 */
package com.valdanix.ibb.refresh.authorize

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.Gson
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.HxHealthData
import com.valdanix.ibb.Utilities
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseDataWrapper
import com.valdanix.ibb.common.VaLighthouseListener
import com.valdanix.ibb.models.IBBLog
import com.valdanix.ibb.va_lighthouse.parsers.VaLighthouseDataParser
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime
import org.json.JSONObject

class VaViewModel( application: Application) : AndroidViewModel(application), LifecycleObserver {




    /**
     * Runs the private getData in the background with an auth the caller already has. A null
     * ApiError sets loadDataSuccessNotifier to careService. A non-null one is turned into an
     * HxException with the same code and message. An HxException thrown during the download is
     * posted unchanged.
     */
    fun getData(
        auth: VaAuthInfo,
        careService: CareService,
        api: Api,
        progressListener: VaLighthouseListener
    ) {

        api.trace(TAG, "getData()")

        doAsync {

            try {

                val error = getData(api, careService, auth, progressListener)

                if (error != null) {
                    uiThread {
                        loadDataErrorNotifier.value = HxException(error.code, error.message)
                    }
                }
                else {
                    uiThread {
                        loadDataSuccessNotifier.value = careService
                    }
                }
            }
            catch (e: HxException) {
                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }

        }

    }

    /**
     * Reads the stored auth on the calling thread, unlike readPrefs. It returns null when getAuth
     * finds nothing.
     */
    fun hasAuth(api: Api) : VaAuthInfo? {

        val auth = api.sharedPreferencesUtilsKeys.getAuth(
            VA_AUTH_INFO,
            api.userid,
            api.aesEncrypter,
            VaAuthInfo::class.java
        )

        return auth as VaAuthInfo?
    }


    /**
     * Does the same preference read as hasAuth, but in the background. The result or the
     * HxException is delivered through the readPrefs notifiers.
     */
    fun readPrefs(api: Api) {

        api.trace(TAG, "readPrefs()")

        doAsync {

            try {
                val auth = api.sharedPreferencesUtilsKeys.getAuth(VA_AUTH_INFO,
                    api.userid,
                    api.aesEncrypter,
                    VaAuthInfo::class.java)

                uiThread {
                    when {
                        // A missing auth is reported as success with a null value, not as an
                        // error, so observers of readPrefsSuccessNotifier must accept null.
                        auth == null -> readPrefsSuccessNotifier.value = null
                        else -> readPrefsSuccessNotifier.value = auth as VaAuthInfo
                    }
                }


            }
            catch (e: HxException) {

                uiThread {
                    readPrefsErrorNotifier.value = e
                }
            }

        }


    }

    /*
Background Executors do not allow touching UI components! We also should not
do that here.
 */
    fun getData(
        api: Api,
        careService: CareService,
        uri: Uri,
        listener: VaLighthouseListener
    ) {

        // getAuthFor returns a status code in first and a body in second. Status 200 parses the
        // body into VaAuthInfo, stores it, then downloads. Status 401 or 403 throws
        // HxException(code, "Unauthorized"). Any other status, such as 500, throws
        // HxException(500, body). Each of these throws lands in the catch block below.
        doAsync {

            try {

                api.trace(TAG, "calling getAuthFor()")
                val pair = HxServices.api.vaApi.getAuthFor(uri)
                api.trace(TAG, "after getAuthFor()")

                if (pair.first == 200) {
                    api.trace(TAG, "encrypting and storing auth")

                    val auth = Gson().fromJson(pair.second, VaAuthInfo::class.java)

                    // The auth is saved before the download starts, so a later hasAuth or
                    // readPrefs finds it even when the download fails.
                    api.sharedPreferencesUtilsKeys.storeAuth(
                        auth, VA_AUTH_INFO, api.userid,
                        api.aesEncrypter,
                        VaAuthInfo::class.java
                    )

                    api.trace(TAG, "getData()")

                    val error = getData(api, careService,auth!!, listener)

                    if (error != null) {
                        uiThread {
                            loadDataErrorNotifier.value = HxException(error.code, error.message)
                        }
                    }
                    else {
                        uiThread {
                            loadDataSuccessNotifier.value = careService
                        }
                    }

                } else if (pair.first == 403 || pair.first == 401) {
                    api.trace(TAG, "throwing exception pair.first=" + pair.first)
                    throw HxException(pair.first,"Unauthorized")
                } else {
                    api.trace(TAG, "throwing exception pair.first=" + pair.first)
                    throw HxException(pair.first,pair.second)
                }
            }
            catch (e: HxException) {

                // Every HxException, from this method or from getData, is saved as an IBBLog entry
                // before being posted.
                api.sharedPreferencesUtilsKeys.storeLog(
                    api.userid,
                    IBBLog("Medicare", DateTime.now().millis,e.statusCode, e.message ?: "")
                )

                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }
        }

    }

    /**
     * Returns null on success or the first ApiError met. Callers must run it off the main thread,
     * because it makes blocking network calls.
     */
    private fun getData(api: Api, careService: CareService, auth: VaAuthInfo, listener: VaLighthouseListener) : ApiError? {

        // Load the template for lab reports
        HxServices.clearCache()
        // The lab report template is set after the cache is cleared and before any download, so
        // the parser below has it available.
        val json = Utilities(api.appContext).getJson("labreports_template.json")
        HxServices.api.setLabReportTemplate(json)

        // The data wrapper, hxHealthData and a JSON copy of healthData are taken before the
        // manager is cleared. They are the values restoreDataAfterError writes back on failure.
        val dataWrapper = api.dataManager.vaLighthouseDataManager!!.getUnencryptedData(api.aesEncrypter)
        val hxHealthData = api.getHxHealthData(api.aesEncrypter)
        api.dataManager.hxHealthData = null
        api.dataManager?.vaLighthouseDataManager?.clear()

        val existingSdkHealthData = Gson().toJson(api.dataManager.data.healthData,
            HealthData::class.java)

        val healthDataJson = JSONObject(existingSdkHealthData)

        val healthData = HxServices.api.createHealthObject(
            healthDataJson
        )

        // Downloads fill a fresh, empty HealthData. The earlier content survives only as
        // existingSdkHealthData and as the healthData object built from it.
        api.dataManager.data.healthData = HealthData()

        listener.updateProgress("Downloading VA Health Data...")

        api.vaLighthouseApi.setCareService(careService)

        api.trace(TAG, "getPatient()")

        var error = api.vaLighthouseApi.getPatient(auth, listener)

        // Only USER_MUST_REAUTHENTICATE stops the run here. Any other error from getPatient is
        // replaced by the result of getConditions on the next call.
        if (error != null && error.code == ApiError.USER_MUST_REAUTHENTICATE) {

            restoreDataAfterError(api,hxHealthData,dataWrapper,existingSdkHealthData)

            return error
        }

        api.trace(TAG, "getConditions()")
        listener.updateProgress("Downloading VA Conditions Health Data...")
        error = api.vaLighthouseApi.getConditions(auth, listener)
        if (error != null) {
            restoreDataAfterError(api,hxHealthData,dataWrapper,existingSdkHealthData)

            Log.d(TAG, "doInBackground: returning an api error " + error.code)
            return error
        }

        api.trace(TAG, "getMedicationStatements()")

        listener.updateProgress("Downloading VA Medications Health Data...")

        val medicationStatementsError = api.vaLighthouseApi.getMedicationStatements(auth, listener)
        if (medicationStatementsError != null) {
            // Error
            restoreDataAfterError(api,hxHealthData,dataWrapper,existingSdkHealthData)

            return medicationStatementsError
        }

        api.trace(TAG, " getMedicationOrders()")

        // No new progress message is sent, so the listener still shows the medications text while
        // orders download.
        val medicationOrdersError = api.vaLighthouseApi.getMedicationOrders(auth, listener)
        if (medicationOrdersError != null) {
            // Error
            restoreDataAfterError(api,hxHealthData,dataWrapper,existingSdkHealthData)

            return medicationOrdersError
        }


        listener.updateProgress("Downloading VA Immunizations Health Data...")

        api.trace(TAG, " getImmunizations()")
        val immunizationsError = api.vaLighthouseApi.getImmunizations(auth, listener)

        if (immunizationsError != null) {
            restoreDataAfterError(api,hxHealthData,dataWrapper,existingSdkHealthData)

            return immunizationsError
        }

        api.trace(TAG, "getAllergies()")

        listener.updateProgress("Downloading VA Allergies Health Data...")

        val allergiesError = api.vaLighthouseApi.getAllergies(auth, listener)

        if (allergiesError != null) {
            restoreDataAfterError(api,hxHealthData,dataWrapper,existingSdkHealthData)

            return allergiesError
        }

        //parsing data
        val parser = VaLighthouseDataParser(auth, api, listener)

        api.trace(TAG, " calling parse()")

        listener.updateProgress("Analyzing VA Health Data...")

        // The parser receives the rebuilt old healthData and the copied wrapper and hxHealthData,
        // together with the freshly downloaded data now held in the managers.
        var parseError = parser.parse(healthData, null, dataWrapper!!,
            existingSdkHealthData!!, hxHealthData!!)

        if (parseError != null) {

            restoreDataAfterError(api,hxHealthData,dataWrapper,existingSdkHealthData)

            return parseError
        }

        return null
    }

    /**
     * Writes the copied hxHealthData and data wrapper back into the data manager. It then rebuilds
     * healthData from the saved JSON string.
     */
    private fun restoreDataAfterError(
        api: Api,
        existingHxHealthData: HxHealthData,
        existingDataWrapper: VaLighthouseDataWrapper,
        existingSdkHealthData: String?
    ) {
        api.dataManager.hxHealthData = existingHxHealthData
        api.dataManager?.vaLighthouseDataManager?.dataWrapper = existingDataWrapper

        if (existingSdkHealthData != null) {
            try {
                api.dataManager?.data?.healthData = HxServices.api.createHealthObject(
                    JSONObject(existingSdkHealthData))
            }
            catch (e: Exception) {
                // A failed rebuild is only logged. healthData then keeps whatever the aborted
                // download put into it.
                e.message?.let { Log.d("test", it) }
            }

        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {

    }

    /**
     * Fed by both getData entry points, whether from an ApiError or from a thrown HxException.
     */
    val loadDataErrorNotifier = MutableLiveData<HxException>()

    /**
     * Holds the CareService whose data finished downloading and parsing without error.
     */
    val loadDataSuccessNotifier = MutableLiveData<CareService>()

    val readPrefsErrorNotifier = MutableLiveData<HxException>()

    /**
     * Can hold null when no auth is stored, as set in readPrefs.
     */
    val readPrefsSuccessNotifier = MutableLiveData<VaAuthInfo>()


    companion object {
        private const val TAG: String = "VaViewModel"
        // Preference key under which the VaAuthInfo is stored and read.
        private const val VA_AUTH_INFO: String = "va_auth_info"
    }



}
