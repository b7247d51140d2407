/*
 * Decides whether stored Medicare credentials can be used as they are, need a refresh, or need a
 * new login, then starts a MedicareParserAsyncTask that reports to the Listener. getCmsData reads
 * the stored auth and classifies it with checkAuth. It then either clears the auth and asks the
 * listener to launch browser auth, or re-authenticates through api.reAuth before fetching, or
 * fetches directly. medicareTask holds the latest task so that cancelTask and isInProgress can act
 * on it.
 */
package com.valdanix.ibb.refresh

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.MedicareActivityHelper
import com.valdanix.ibb.medicare.MedicareParserAsyncTask

import java.io.File

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class MedicarePresenter(private  val filesDir: File, private val listener: Listener, protected var api: Api) {


    /**
     * REAUTH when no auth is stored, REFRESH from four hours before expiry onward (including after
     * expiry), and OK otherwise.
     */
    private enum class Auth { REAUTH, REFRESH, OK }
    private var medicareTask: MedicareParserAsyncTask? = null


    companion object {
        private val TAG = "Presenter"
    }

    interface Listener {

        fun showProgress()
        fun showProgress(title: String)
        fun updateProgress(text: String)
        fun cancelProgress()
        fun cancelProgress(reason: ApiError)
        fun onFailure(error: ApiError)
        fun taskStarted()
        fun taskCancelled()
        fun hasSubscription()
        fun startInAppBilling(listener: MedicareActivityHelper.Listener)
        fun onDataRetrieved()

        fun launchCmsAuth()

        fun beforeDecember()
        fun onCmsResponseUserDeniedApp(error: ApiError)
    }

    fun getCmsData() {

        try {
            api.trace("MedicarePresenter", "getCmsData()")
            val authInfo = api.sharedPreferencesUtilsKeys.getStoredMedicareAuth(api.userid, api.aesEncrypter)
            val checks = checkAuth(authInfo)
            if (checks == Auth.REAUTH) {
                api.sharedPreferencesUtilsKeys.removeMedicareAuth(api.userid )
                listener.launchCmsAuth()
            } else if (checks == Auth.REFRESH && authInfo != null) {
                val cms_result = HxServices.api.medicareApi.revalidateAuthToken(authInfo,
                        "CMS_CLIENT_ID_PLACEHOLDER",
                        "CMS_CLIENT_SECRET_PLACEHOLDER"
                )

                // On success, getData starts the parser. On failure, the error is posted to the
                // main looper, so the listener's UI calls run on the main thread.
                api.reAuth(authInfo, authInfo.scope,
                        object: Api.SimpleListener{
                            override fun onSuccess() {
                                api.trace("MedicarePresenter", "success refreshing auth token()")
                                getData()
                            }

                            override fun onFailure(error: ApiError) {
                                api.trace("MedicarePresenter", "failure refreshing auth token()")
                                Handler(Looper.getMainLooper())
                                        .post({ listener.onFailure(error) })
                            }

                        })

            } else {
                api.trace("MedicarePresenter", "getData()")
                getData() // runs the MedicareParserAsyncTask
            }
        }
        catch (e: Exception) {
            // Any exception thrown while reading or decrypting the stored auth, or by the refresh
            // calls, is turned into an ApiError.UNKNOWN carrying the exception's message and
            // delivered on the main thread.
            Handler(Looper.getMainLooper())
                    .post({ listener.onFailure(ApiError(ApiError.UNKNOWN, e.message)) })
        }

    }

    fun getMedicareData(context: Context) {

        listener?.hasSubscription()?: return

    }

    private fun checkAuth(authInfo: MedicareAuth?): Auth {
        if (authInfo == null) {
            return Auth.REAUTH
        }

        val now = DateTime.now().withZone(DateTimeZone.UTC).toString()
        val refresh_at = DateTime(authInfo.expires_at).minusHours(1).withZone(DateTimeZone.UTC).toString()
        // Example: with expires_at at 12:00 UTC, the threshold is 08:00. At 08:01 this is true and
        // the token is refreshed; at 07:59 the result is OK. A token that has already expired also
        // lands in REFRESH, never in REAUTH.
        val clock = DateTime.now().withZone(DateTimeZone.UTC)
                .isAfter(DateTime(authInfo.expires_at).minusHours(4).withZone(DateTimeZone.UTC))

        if (clock) {
            return Auth.REFRESH
        } else {
            return Auth.OK
        }
    }

    fun cancelTask() {
        medicareTask?.cancel(true)
    }

    /**
     * With no task yet, this gives false. Otherwise it reflects only the cancelled flag, not
     * whether the task has finished.
     */
    fun isInProgress(): Boolean = medicareTask?.isCancelled == false

    fun checkSubscription() {
    }

    private fun getData() {
        // Each call creates a new task, because an AsyncTask can execute only once. The previous
        // reference is replaced without being cancelled.
        medicareTask = MedicareParserAsyncTask(filesDir, listener, api)
        medicareTask!!.execute()
    }

}
