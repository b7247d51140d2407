/*
 * Loads the current user's trace records off the main thread and publishes either the list or an
 * ApiException through two LiveData fields that the activity observes. getTracing starts a
 * GlobalScope coroutine that reads the traces from api's stored keys on Dispatchers.Default. Each
 * result or failure is posted to the main looper before it is assigned, because
 * MutableLiveData.value may only be set on the main thread.
 */
package com.valdanix.ibb.trace

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.models.IBBTrace
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class TraceViewModel(count: Long = 0)  : ViewModel(), LifecycleObserver {
    companion object {
        const val COUNT_KEY = "CountKey"
        val TAG = TraceViewModel::class.java.simpleName
    }

    /**
     * These are set only from runnables posted to the main looper, and each value replaces the
     * previous one.
     */
    val successNotifier = MutableLiveData<List<IBBTrace>>()
    val errorNotifier = MutableLiveData<ApiException>()

    private var count = count


    fun getTracing(api: Api) {

        // Catches exceptions that escape the launched coroutine. An ApiException is forwarded
        // unchanged; any other exception is wrapped with code -1 and its message.
        val handler = CoroutineExceptionHandler{ _, exception ->
            if (exception is ApiException) {
                exception.httpStatusCode

                Handler(Looper.getMainLooper()).post(object : Runnable{
                    override fun run() {
                        errorNotifier.value = exception
                    }
                })
            } else {
                Handler(Looper.getMainLooper()).post(object : Runnable{
                    override fun run() {
                        errorNotifier.value = ApiException(-1, exception.message)
                    }
                })
            }}

        GlobalScope.launch(handler) {
            // The launch awaits this job, so an exception thrown by the async block is rethrown in
            // the launch and reaches the handler above.
            val job = GlobalScope.async(Dispatchers.Default) {
                try {
                    val traces = api.sharedPreferencesUtilsKeys
                        .getTraces(api.userid)
                    Handler(Looper.getMainLooper()).post(object: Runnable{
                        override fun run() {
                            successNotifier.value = traces
                        }
                    })
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post(object: Runnable{
                        override fun run() {
                            errorNotifier.value = ApiException(1001, e.message)
                        }
                    })
                }
            }
            val result = job.await()
            print(result)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
    }
}
