package com.valdanix.ibb.summary.virus_alert

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.Get
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.iBlueButton.BuildConfig
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.models.VirusAlertData
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Asks the Valdanix backend for the current public-health alerts (`GET /alerts`) and hands each
 * one to the observer of [virusAlertViewModel]; the observer decides whether it is shown.
 */
class VirusAlertViewModel : ViewModel(), LifecycleObserver {
    companion object {
        val TAG = VirusAlertViewModel::class.java.simpleName
        const val ALERTS_PATH = "/alerts"
    }

    val virusAlertViewModel = MutableLiveData<VirusAlertData>()
    val errorNotifier = MutableLiveData<ApiException>()

    fun checkAlerts(api: Api) {
        val handler = CoroutineExceptionHandler { _, exception ->
            val apiException = exception as? ApiException ?: ApiException(-1, exception.message)
            Handler(Looper.getMainLooper()).post { errorNotifier.value = apiException }
        }

        GlobalScope.launch(handler) {
            val job = GlobalScope.async(Dispatchers.Default) {
                try {
                    api.trace(TAG, "checkAlerts()")
                    val response = Get(HxServices.api).execute(BuildConfig.IBBAPI_BASE_URL + ALERTS_PATH, HashMap(), HashMap())
                    if (response.first != 200 || response.second == null) {
                        throw ApiException(response.first, response.second)
                    }
                    val type = object : TypeToken<List<VirusAlertData>>() {}.type
                    val alerts: List<VirusAlertData> = api.gson.fromJson(response.second, type)
                    Handler(Looper.getMainLooper()).post {
                        for (alert in alerts) {
                            virusAlertViewModel.value = alert
                        }
                    }
                } catch (e: HxException) {
                    throw ApiException(e.statusCode, e.message)
                }
            }
            job.await()
        }
    }
}
