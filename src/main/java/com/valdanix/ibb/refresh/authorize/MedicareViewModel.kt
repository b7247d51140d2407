/*
 * Fetches a user's Medicare records off the main thread and reports each outcome through paired
 * error and success LiveData, posting values back with uiThread. The auth is kept in shared
 * preferences under "key_medicare_auth" for api.userid and goes through api.aesEncrypter on store
 * and read. readPrefs and hasAuth only read that stored auth. The Uri overload of getData first
 * exchanges a Uri for an auth and stores it, while the auth overload starts from an auth the
 * caller already has. Both public getData overloads end in the private getData, which clears
 * cached data, downloads the records and parses them.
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
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.MedicareActivityHelper.MedicareListener
import com.valdanix.ibb.medicare.parsers.MedicareDataParser
import com.valdanix.ibb.models.IBBLog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.joda.time.DateTime

class MedicareViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    companion object {
        private val TAG = "MedicareViewModel"
    }

    /*
Lifecycle management:
 */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }

    /*
    Public methods:
     */
    val readPrefsErrorNotifier = MutableLiveData<HxException>()
    val readPrefsSuccessNotifier = MutableLiveData<MedicareAuth>()
    /**
     * Reads the stored auth on a background thread; only HxException is caught, and each outcome
     * reaches observers on the main thread.
     */
    fun readPrefs(api:Api) {
        doAsync {
            try {
                val auth = api.sharedPreferencesUtilsKeys.getAuth("key_medicare_auth", api.userid, api.aesEncrypter, MedicareAuth::class.java)
                uiThread {
                    if (auth != null) {
                        readPrefsSuccessNotifier.value = auth as MedicareAuth
                    } else {
                        // A missing auth is reported as status 403 with an empty message, so
                        // observers can treat it like an unauthorized response.
                        readPrefsErrorNotifier.value = HxException(403, "")
                    }
                }
            } catch (e: HxException) {
                uiThread {
                    readPrefsErrorNotifier.value = e
                }
            }
        }
    }  //end readPrefs()

    /**
     * Unlike readPrefs, this reads and decrypts on the calling thread and returns null when
     * nothing is stored.
     */
    fun hasAuth(api:Api) : MedicareAuth? {
        val auth = api.sharedPreferencesUtilsKeys.getAuth("key_medicare_auth", api.userid, api.aesEncrypter, MedicareAuth::class.java)
        when (auth) {
            null -> return null
            else -> return auth as MedicareAuth
        }
    }  //end hasAuth()

    val loadDataErrorNotifier = MutableLiveData<HxException>()
    val loadDataSuccessNotifier = MutableLiveData<CareService>()
    fun getData(api: Api, careService: CareService, uri : Uri, progressListener:MedicareListener) {
        doAsync {
            try {
                api.trace(TAG, "calling getAuthFor()")
                val pair = HxServices.api.medicareApi.getAuthFor(uri)
                api.trace(TAG, "after getAuthFor()")
                // The pair holds a status code first and a response body second; on 200 the body
                // is JSON for a MedicareAuth.
                if (pair.first == 200) {
                    api.trace(TAG, "encrypting and storing auth")
                    val auth = Gson().fromJson(pair.second, MedicareAuth::class.java)
                    // The auth is stored before any records are fetched, so it stays saved even if
                    // the fetch below fails.
                    api.sharedPreferencesUtilsKeys.storeAuth(auth, "key_medicare_auth", api.userid, api.aesEncrypter, MedicareAuth::class.java)

                    api.trace(TAG, "getData()")
                    // This resolves to the private overload through its argument order: api,
                    // careService, auth, listener.
                    val apiError = getData(api, careService, auth,  progressListener)
                    if (apiError != null) {
                        uiThread { loadDataErrorNotifier.value = HxException(apiError.code, apiError.message) }
                    } else {
                        uiThread { loadDataSuccessNotifier.value = careService }
                    }
                } else if (pair.first == 403 || pair.first == 401) {
                    api.trace(TAG, "throwing exception pair.first=" + pair.first)
                    throw HxException(pair.first, "Unauthorized")
                } else {
                    api.trace(TAG, "throwing exception pair.first=" + pair.first)
                    api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "key_medicare_auth")
                    throw HxException(pair.first, pair.second)
                }
            } catch (e: HxException) {

                // Every HxException raised in the Uri flow is written to the user's log before
                // observers hear of it.
                api.sharedPreferencesUtilsKeys.storeLog(api.userid, IBBLog("Medicare", DateTime.now().millis, e.statusCode,e.message ?: ""))
                // Exceptions other than HxException are not caught here.
                uiThread { loadDataErrorNotifier.value = e }
            }
        }   //end doAsync
    }  //end getData

    /**
     * Auth overload: HxExceptions are forwarded to observers but, unlike in the Uri overload, are
     * not written to the log.
     */
    fun getData(auth: MedicareAuth, careService: CareService, api: Api, progressListener: MedicareListener) {
        api.trace(TAG, "getData()")
        doAsync {
            try {
                val apiError = getData(api, careService, auth,  progressListener)
                if (apiError != null) {
                    uiThread { loadDataErrorNotifier.value = HxException(apiError.code, apiError.message) }
                } else {
                    uiThread {
                        loadDataSuccessNotifier.value = careService
                    }
                }
            } catch (e: HxException) {
                uiThread { loadDataErrorNotifier.value = e }

            }
        }   //end doAsync
    }  //end getData

    /*
    Private methods:
     */
    private fun getData(api: Api, careService: CareService, auth: MedicareAuth, progressListener: MedicareListener): ApiError? {
        api.trace(TAG, "getData()")
        // Caches and the medicare manager are cleared before the download, so records from an
        // earlier run do not mix with the new ones.
        HxServices.clearCache()

        progressListener.updateProgress("Processing Medicare record")
        // Now parse all those records from API calls
        api.trace("MedicareParserAsyncTask", "getting medicare data")
        api.dataManager.medicareManager?.clear()

        // Get Medicare records
        val apiError = api.medicareApi.getMedicareRecords(auth, progressListener)
        if (apiError == null) {
            api.trace("MedicareParserAsyncTask", "now calling parse()")
            // The parser's own ApiError, or null on success, becomes the result the public
            // overloads map to their notifiers.
            return MedicareDataParser(api, progressListener).parse()
        } else {
            api.trace("MedicareParserAsyncTask", "getMedicareRecords returned failure ${apiError.code}, message=${apiError.message}")
            return apiError
        }
    }


}
