/*
 * Fetches the current alert list over HTTP on a background coroutine, parses the JSON array with
 * Gson and hands the alerts one by one to `virusAlert` on the main thread. Any failure, whether
 * from the request, a bad status or parsing, ends up in `errorNotifier` as an `ApiException`.
 * Callers observe both LiveData fields and then call `checkAlerts` with an `Api`, which supplies
 * the HTTP client and the trace log.
 */
package com.valdanix.ibb.summary.virus_alert

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valdanix.iBlueButton.BuildConfig
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.http_url_connect.Get
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.models.VirusAlertData
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Asks the Valdanix service for the current public-health alerts (`GET /alerts`) and hands each
 * one to the observer of [virusAlert], which decides whether it is shown.
 */
class VirusAlertViewModel : ViewModel(), LifecycleObserver {
    companion object {
        /**
         * Used as the trace tag when `checkAlerts` logs its call.
         */
        val TAG = VirusAlertViewModel::class.java.simpleName
    }

    /**
     * Set once for each alert, in list order, inside a single main-thread task. An active observer
     * is notified on each set, while an inactive one only receives the last alert when it becomes
     * active.
     */
    val virusAlert = MutableLiveData<VirusAlertData>()
    /**
     * Receives one `ApiException` for each failed check. Failures that are not `ApiException`s
     * carry status -1.
     */
    val errorNotifier = MutableLiveData<ApiException>()

    fun checkAlerts(api: Api) {
        // Failures reach the error notifier: an ApiException keeps its status, anything else -1.
        val handler = CoroutineExceptionHandler { _, exception ->
            val apiException = exception as? ApiException ?: ApiException(-1, exception.message)
            // The handler can run on a worker thread, and LiveData's value setter may only be
            // called on the main thread, so the update is posted there.
            Handler(Looper.getMainLooper()).post { errorNotifier.value = apiException }
        }

        // `GlobalScope.async` is not a child of this launch, so its failure is held in the
        // Deferred until `await()` rethrows it here, where `handler` catches it.
        GlobalScope.launch(handler) {
            val job = GlobalScope.async(Dispatchers.Default) {
                api.trace(TAG, "checkAlerts()")
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["x-api-key"] = BuildConfig.X_Api_Key
                // Returns a status/body pair: `first` is the HTTP status and `second` is the body.
                val response = Get(api).execute(BuildConfig.IBBAPI_BASE_URL + "/alerts", headers, null)
                // For example, a 500 with body "err" throws `ApiException(500, "err")`, and a
                // missing status becomes -1. A 200 with no body also counts as a failure.
                if (response.first != 200 || response.second == null) {
                    throw ApiException(response.first ?: -1, response.second)
                }
                // The anonymous `TypeToken` subclass keeps the generic `List<VirusAlertData>` type
                // at runtime, so Gson builds `VirusAlertData` elements rather than maps.
                val type = object : TypeToken<List<VirusAlertData>>() {}.type
                val alerts: List<VirusAlertData> = Gson().fromJson(response.second, type)
                Handler(Looper.getMainLooper()).post {
                    for (alert in alerts) {
                        virusAlert.value = alert
                    }
                }
            }
            // Suspends until the request finishes and rethrows its exception, if any.
            job.await()
        }
    }
}
