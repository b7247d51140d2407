package com.valdanix.ibb.refresh

import android.os.Handler
import android.os.Looper
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.VaActivityHelper
import com.valdanix.ibb.common.VaLighthouseListener
import com.valdanix.ibb.va_lighthouse.parsers.VaLighthouseDataParserOld

/**
 * Presenter of the VA screens (VaActivityHelper): with a stored VA Lighthouse authorization it
 * downloads and rebuilds the VA records off the main thread; without one it asks the screen to
 * start the VA sign-in. Results come back on the main thread through the VaListener.
 */
class VaPresenter(protected var api: Api, private val listener: VaActivityHelper.VaListener) {

    companion object {
        private const val TAG = "VaPresenter"
    }

    private var task: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getVaData() {
        api.trace(TAG, "getVaData()")
        val authInfo = api.sharedPreferencesUtilsKeys.getStoredVaAuth(api.userid, api.aesEncrypter)
        if (authInfo == null) {
            listener.launchVaAuth()
            return
        }
        listener.showProgress()
        val progress = object : VaLighthouseListener {
            override fun taskStarted() {}
            override fun showProgress() { mainHandler.post { listener.showProgress() } }
            override fun updateProgress(progressMessage: String?) { mainHandler.post { listener.updateProgress(progressMessage) } }
            override fun cancelProgress() { mainHandler.post { listener.cancelProgress() } }
            override fun onFailure(apiError: ApiError?) { mainHandler.post { listener.onFailure(apiError) } }
            override fun taskCancelled(apiError: ApiError?) { mainHandler.post { listener.cancelProgress(apiError) } }
            override fun cancelProgress(apiError: ApiError?) { mainHandler.post { listener.cancelProgress(apiError) } }
            override fun onDataRetrieved() { mainHandler.post { listener.onDataRetrieved() } }
            override fun onUserDeniedApp(apiError: ApiError?) { mainHandler.post { listener.onUserDeniedApp(apiError) } }
            override fun launchVaAuth() { mainHandler.post { listener.launchVaAuth() } }
        }
        task = Thread {
            val error = try {
                VaLighthouseDataParserOld(authInfo, api, progress).parse()
            } catch (e: Exception) {
                ApiError(-11, e.message)
            }
            mainHandler.post {
                listener.cancelProgress()
                if (error == null) listener.onDataRetrieved() else listener.onFailure(error)
            }
        }
        task!!.start()
    }

    fun isInProgress(): Boolean = task?.isAlive == true
}
