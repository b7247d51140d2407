/*
 * Loads Humana medical records on background threads and reports each outcome through LiveData
 * that is set on the UI thread. The URI-based getData first exchanges the URI for a HumanaAuth and
 * stores it encrypted in shared preferences under "humana_auth_info". It then runs the same
 * private fetch-and-parse step that the auth-based getData calls directly. readPrefs and hasAuth
 * read that stored auth back, so a caller can skip the exchange when an auth is already saved.
 * Observers should subscribe to the success and error notifiers before calling, since each run
 * sets exactly one of them.
 */
package com.valdanix.ibb.refresh.authorize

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
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.common.MedicareActivityHelper.MedicareListener
import com.valdanix.ibb.humana.parsers.HumanaDataParser
import com.valdanix.ibb.models.IBBLog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED

class HumanaViewModel2(application: Application) : AndroidViewModel(application), LifecycleObserver {
    companion object {
        private const val TAG = "HumanaViewModel2"
    }

    // on success, send back the CareService
    val loadDataSuccessNotifier = MutableLiveData<CareService>()
    /**
     * Set with an HxException when a load fails, either thrown by HxServices or converted from an
     * ApiError's code and message.
     */
    val loadDataErrorNotifier = MutableLiveData<HxException>()
    val readPrefsSuccessNotifier = MutableLiveData<HumanaAuth>()
    val readPrefsErrorNotifier = MutableLiveData<HxException>()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }

    /**
     * Runs the private fetch-and-parse step off the main thread with an auth already in hand. A
     * non-null ApiError becomes an HxException on the error notifier; a null result sends the same
     * careService back as success.
     */
    fun getData(auth: HumanaAuth, careService: CareService, api: Api, progressListener: MedicareListener) {
        api.trace(TAG, "getData() ")
        doAsync {
            try {
                api.trace(TAG, "calling getData() line 44")
                val apiError = getData(api, careService, auth, progressListener)
                if (apiError != null) {
                    uiThread {
                        api.trace(TAG, "error=$apiError")
                        loadDataErrorNotifier.value = HxException(apiError.code, apiError.message)
                    }
                } else {
                    uiThread {
                        api.trace(TAG, "success getting Data")
                        loadDataSuccessNotifier.value = careService
                    }
                }
            } catch (e: HxException) {
                uiThread {
                    loadDataErrorNotifier.value = e
                }
            }
        }
    }

    /**
     * Reads the stored auth on the calling thread rather than in doAsync, and returns whatever
     * getAuth yields, including null when nothing is stored.
     */
    fun hasAuth(api: Api) : HumanaAuth? {
        val auth = api.sharedPreferencesUtilsKeys.getAuth(
                "humana_auth_info",
                api.userid,
                api.aesEncrypter,
                HumanaAuth::class.java
        ) as HumanaAuth?
        return auth
    }

    /**
     * Reads the same preference entry as hasAuth, but in the background, and reports the result
     * through the readPrefs notifiers.
     */
    fun readPrefs(api: Api) {
        doAsync {
            try {
                val auth = api.sharedPreferencesUtilsKeys.getAuth("humana_auth_info",
                        api.userid, api.aesEncrypter, HumanaAuth::class.java)
                uiThread {
                    if (auth != null) {
                        readPrefsSuccessNotifier.value = auth as HumanaAuth
                    }

                    else {
                        // A missing stored auth is reported as status 403 with an empty message,
                        // so observers can treat it like a rejected authorization.
                        readPrefsErrorNotifier.value = HxException(403, "")
                    }
                }
            } catch (e: HxException) {
                uiThread {
                    readPrefsErrorNotifier.value = e
                }
            }
        }
    }

    /**
     * Turns the URI into an auth, stores the auth, then fetches and parses records. Every
     * HxException raised along the way ends up on loadDataErrorNotifier.
     */
    fun getData(api: Api, careService: CareService, uri: Uri, progressListener: MedicareListener) {
        doAsync {
            try {
                var pair: Pair<Int, String?>
                api.trace(TAG, "calling getAuthFor()")
                pair = HxServices.api.humanaApi.getAuthFor(uri)
                api.trace(TAG, "after getAuthFor()")
                if (pair.first != HTTP_OK) {
                    // A 401 or 403 is thrown as "Unauthorized" and leaves the stored auth in
                    // place. Any other non-200 code, for example 500, deletes the stored auth
                    // first and then throws with the second value of the pair as the message.
                    if (pair.first == HTTP_FORBIDDEN || pair.first == HTTP_UNAUTHORIZED) {
                        api.trace(TAG, "throwing exception pair.first=" + pair.first)
                        throw com.valdanix.android.hxservices.public_models.HxException(pair.first, "Unauthorized")
                    }
                    api.trace(TAG, "throwing exception pair.first=" + pair.first)
                    api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "humana_auth_info")
                    throw com.valdanix.android.hxservices.public_models.HxException(pair.first, pair.second)
                } else {
                    api.trace(TAG, "encrypting and storing auth")
                    // On 200, the second value is JSON for HumanaAuth. It is stored before the
                    // fetch, so the auth stays saved even if the fetch or parse fails afterwards.
                    val auth = Gson().fromJson(pair.second, HumanaAuth::class.java)
                    api.sharedPreferencesUtilsKeys.storeAuth(auth, "humana_auth_info", api.userid,
                            api.aesEncrypter, HumanaAuth::class.java)
                    api.trace(TAG, "calling getData() line 147")
                    val apiError = getData(api, careService, auth!!, progressListener)
                    if (apiError != null) {
                        api.trace(TAG, "getData error=${apiError.code} message=${apiError.message}")
                        // A fetch or parse error is rethrown so it reaches the same catch block as
                        // the status-code failures.
                        throw HxException(apiError.code, apiError.message)
                    }
                    api.trace(TAG, "after calling getData() line 147")

                    uiThread {
                        api.trace(TAG, "success")
                        loadDataSuccessNotifier.value = careService
                    }
                }
            }
            catch (e: HxException) {
                api.trace(TAG, "get Data() failure " + e.message)
                // Each failure is written to the user's log with its status code before observers
                // hear of it; a null message is stored as an empty string.
                api.sharedPreferencesUtilsKeys.storeLog(api.userid, IBBLog("Humana", DateTime.now().millis, e.statusCode, e.message ?: ""))
                uiThread {
                    api.trace(TAG, "failure calling loadDataErrorNotifier.value")
                    loadDataErrorNotifier.value = e
                }
            }
        }
    }

    /**
     * Returns null on success, or the first ApiError from fetching records or from parsing them.
     */
    private fun getData(
            api: Api, 
            careService: CareService,
            auth: HumanaAuth,
            progressListener: MedicareListener): ApiError? {
        api.trace(TAG, "getData()")
        var apiError: ApiError?
        api.trace(TAG, "before clearCache")
        // Service caches and the Humana manager are cleared before the fetch, so the fetch and
        // parse start from an empty state.
        HxServices.clearCache()
        api.trace(TAG, "after clearCache")

        progressListener.updateProgress("Processing Humana record")
        api.dataManager.humanaManager?.clear()
        api.trace(TAG, "after clearing humanaManager")

        val clientInfo = HxServices.humanaApi.clientInfo
        apiError = api.humanaApi.getMedicalRecords(clientInfo!!, careService, auth, progressListener)
        if (apiError == null) {
            api.trace(TAG, "apiError is null")
        }
        else {
            api.trace(TAG, "apiError not null")
        }
        if (apiError != null) {
            api.trace(TAG, "getMedicalRecords returned failure ${apiError.code}, message=${apiError.message}")
            // On a fetch error, parsing is skipped and that error is returned as is.
            return apiError
        }
        api.trace(TAG, "now calling parse()")
        val parser = HumanaDataParser(api, progressListener)
        // The parser's result becomes the overall result: null means records were fetched and
        // parsed.
        return parser.parse(auth, careService)
    }
}
