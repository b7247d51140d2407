/*
 * Defines a callback contract that receives either HxHealthData or an ApiException, and a
 * getAllData entry point that runs work on a coroutine and reports failures to that callback.
 * getAllData builds an exception handler bound to the given listener, launches a GlobalScope
 * coroutine with it, and awaits a deferred job on the default dispatcher.
 */
package com.valdanix.ibb.refresh

import android.content.Context

import com.valdanix.android.hxservices.public_models.common.HxHealthData
import com.valdanix.android.hxservices.public_models.medicare.OauthData
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class LighthousePresenter(var api: Api, var context: Context) {

    interface LighthouseContract {
        interface View {
            fun onLighthouseHealthData(hxHealthData: HxHealthData)
            fun onLighthouseHealthDataFailed(apiException: ApiException)
        }
    }


    fun getAllData(oauthData: OauthData, listener: LighthouseContract.View) {

        // any failure inside the coroutine is reported to the listener as an ApiException
        val handler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is ApiException -> listener.onLighthouseHealthDataFailed(exception)
                else -> {
                    // A failure that is not an ApiException is wrapped with code -1 and its
                    // original message, so the listener only ever receives ApiException.
                    listener.onLighthouseHealthDataFailed(ApiException(-1, exception.message))
                }
            }
        }
        GlobalScope.launch(handler) {

            print(Thread.currentThread().name)
            // This async is its own root job in GlobalScope, so a failure inside it does not reach
            // the handler directly; await rethrows it inside the launch, and from there it reaches
            // the handler.
            val deferred = GlobalScope.async(Dispatchers.Default) {
            }
            print(deferred.await())
        }

    }
}
