/*
 * Keeps a per-user authorization in shared preferences and loads records with it, with all network
 * and storage work running on a background thread via Anko doAsync. The uri-based getData trades a
 * redirect uri for an auth, stores it encrypted under HP_AUTH for api.userid, then hands off to
 * the private getData. The other getData skips that exchange and starts from an auth the caller
 * already has. The private getData fetches records and then parses them. Every result is posted
 * inside uiThread blocks, so observers of the four notifiers receive values on the main thread.
 */
package com.valdanix.ibb.refresh.authorize.hp

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.Gson
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.hp.HpAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.MedicareActivityHelper
import com.valdanix.ibb.hp.parsers.HpDataParser
import com.valdanix.ibb.models.IBBLog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime

/**
 * View model for HealthPartners. Reads the stored auth, exchanges a redirect uri for an auth
 * token, stores it and loads the records. Results of the async work are reported through the
 * exposed MutableLiveData notifiers (load data success/error, prefs read success/error).
 */
class HpViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * Each call posts to one notifier of its pair: the success one for success, otherwise the
     * error one.
     */
    val loadDataSuccessNotifier: MutableLiveData<CareService> = MutableLiveData()
    val loadDataErrorNotifier: MutableLiveData<HxException> = MutableLiveData()
    val readPrefsSuccessNotifier: MutableLiveData<HpAuth> = MutableLiveData()
    val readPrefsErrorNotifier: MutableLiveData<HxException> = MutableLiveData()

    fun readPrefs(api: Api) {
        doAsync {
            try {
                // getAuth returns Any?; null means no auth is stored for this user and key.
                val auth: Any? = api.sharedPreferencesUtilsKeys.getAuth(
                    HP_AUTH, api.userid, api.aesEncrypter, HpAuth::class.java
                )
                uiThread {
                    // A missing auth is reported as status 403 with an empty message, the same
                    // status getAuthFor can return when access is refused.
                    if (auth != null) readPrefsSuccessNotifier.value = auth as HpAuth
                    else readPrefsErrorNotifier.value = HxException(403, "")
                }
            } catch (e: HxException) {
                uiThread { readPrefsErrorNotifier.value = e }
            }
        }
    }

    /**
     * Unlike readPrefs, this reads on the caller's thread and returns null when nothing is stored.
     */
    fun hasAuth(api: Api): HpAuth? {
        return api.sharedPreferencesUtilsKeys.getAuth(
            HP_AUTH, api.userid, api.aesEncrypter, HpAuth::class.java
        ) as HpAuth?
    }

    fun getData(
        auth: HpAuth,
        careService: CareService,
        api: Api,
        progressListener: MedicareActivityHelper.MedicareListener
    ) {
        api.trace(TAG, "getData()")
        doAsync {
            try {
                val error = getData(api, careService, auth, progressListener)
                // When getHpRecords returns an error, only the error notifier fires.
                if (error != null) uiThread { loadDataErrorNotifier.value = HxException(error.code, error.message) }
                else uiThread { loadDataSuccessNotifier.value = careService }
            } catch (e: HxException) {
                uiThread { loadDataErrorNotifier.value = e }
            }
        }
    }

    fun getData(
        api: Api,
        careService: CareService,
        uri: Uri,
        progressListener: MedicareActivityHelper.MedicareListener
    ) {
        doAsync {
            try {
                api.trace(TAG, "calling getAuthFor()")
                // pair.first is a status code; pair.second is JSON for an HpAuth when it is 200
                // and otherwise becomes the exception message.
                val pair = HxServices.api.hpApi.getAuthFor(uri)
                api.trace(TAG, "after getAuthFor()")
                if (pair.first == 200) {
                    api.trace(TAG, "encrypting and storing auth")
                    val auth = Gson().fromJson(pair.second, HpAuth::class.java)
                    // The auth is stored before any records are fetched, so it stays saved even if
                    // the fetch or parse later fails.
                    api.sharedPreferencesUtilsKeys.storeAuth(
                        auth, HP_AUTH, api.userid, api.aesEncrypter, HpAuth::class.java
                    )
                    api.trace(TAG, "getData()")
                    val error = getData(api, careService, auth!!, progressListener)
                    // An ApiError returned by the private getData is posted to the error notifier;
                    // otherwise success is posted.
                    if (error != null) uiThread { loadDataErrorNotifier.value = HxException(error.code, error.message) }
                    else uiThread { loadDataSuccessNotifier.value = careService }
                } else {
                    // For 401 or 403 the stored auth is kept and the message is fixed; any other
                    // non-200 status, such as 500, deletes the stored auth and throws with the
                    // response body as the message.
                    if (pair.first == 403 || pair.first == 401) {
                        api.trace(TAG, "throwing exception pair.first=${pair.first}")
                        throw HxException(pair.first, "Unauthorized")
                    } else {
                        api.trace(TAG, "throwing exception pair.first=${pair.first}")
                        api.sharedPreferencesUtilsKeys.removeAuth(api.userid, HP_AUTH)
                        throw HxException(pair.first, pair.second)
                    }
                }
            } catch (e: HxException) {
                // Both exceptions thrown above and any HxException from the fetch are written to
                // the user's log as a "Medicare" entry with the current time, status code and
                // message, then posted.
                api.sharedPreferencesUtilsKeys.storeLog(api.userid, IBBLog("Medicare", DateTime.now().millis, e.statusCode, e.message ?: ""))
                uiThread { loadDataErrorNotifier.value = e }
            }
        }
    }

    private fun getData(
        api: Api,
        careService: CareService,
        auth: HpAuth,
        progressListener: MedicareActivityHelper.MedicareListener
    ): ApiError? {
        api.trace(TAG, "getData()")
        // Clears the service cache and any earlier data before each fetch; a null hpDataManager
        // skips that clear.
        HxServices.clearCache()
        progressListener.updateProgress("Processing HealthPartners record")
        api.trace(TAG, "getting healthpartners data")
        api.dataManager.hpDataManager?.clear()

        // A null result means the fetch succeeded; a non-null ApiError returns at once without
        // parsing.
        val error = api.hpApi.getHpRecords(careService, auth, progressListener)
        if (error != null) {
            api.trace(TAG, "getData returned failure ${error.code}, message=${error.message}")
            return error
        }

        api.trace(TAG, "now calling parse()")
        // The parser's result, null or an ApiError, becomes this method's result.
        return HpDataParser(api, progressListener).parse(auth)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {

    }

    companion object {
        private const val TAG = "HpViewModel"
        /**
         * Key that readPrefs, hasAuth and the uri-based getData all pass to the preferences
         * helper.
         */
        private const val HP_AUTH = "hp_auth_info"
    }
}
