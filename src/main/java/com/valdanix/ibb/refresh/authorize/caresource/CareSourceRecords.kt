/*
 * Runs the CareSource sign-in and record download screen. On creation it takes a CareService from
 * the launching intent or saved state. It then either handles a redirect URI carried as intent
 * data or reads stored auth through the view model. Stored auth leads to a download; missing auth,
 * or a 401/403 from a download, opens the sign-in page in a browser, and the activity finishes
 * when it next resumes unless onNewIntent delivers a redirect first. The view model reports
 * results through four notifiers observed in onCreate.
 */
package com.valdanix.ibb.refresh.authorize.caresource

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.refresh.authorize.setManifestAlias
import org.joda.time.DateTime

class CareSourceRecords : BaseActivity() {
    companion object {
        val TAG = "CareSourceRecords"
    }

    /**
     * Runs when the activity instance is constructed, before onCreate, so every new instance calls
     * clearCache before any request is made.
     */
    init {
        HxServices.clearCache()
    }

    /**
     * Set by authWithBrowser; onResume finishes the activity while it is true, and onNewIntent
     * resets it so a redirect into this instance is processed instead of closing the screen.
     */
    private var customTabsLaunched = false
    /**
     * Passed to both getData overloads; the download, parse, transform and message callbacks post
     * to the UI thread before changing the progress text, while complete cancels the dialog
     * directly.
     */
    var  progressListener: ProgressListener = object : ProgressListener{
        override fun complete(emrKey: Int) {
            progress?.cancel()
        }

        override fun downloadProgress(emrKey: Int, progressListenerId: Int) {
            runOnUiThread {
                showProgress("Downloading ${decodeEmr(emrKey)} medical record")
            }
        }

        override fun parsingProgress(emrKey: Int, progressListenerId: Int) {
            runOnUiThread {
                showProgress("Decoding ${decodeEmr(emrKey)} medical record")
            }
        }

        override fun transformProgress(emrKey: Int, progressListenerId: Int) {
            runOnUiThread {
                showProgress("Transforming to iBlueButton Format ${decodeEmr(emrKey)} medical record")
            }
        }

        override fun progress(emrKey: Int, message: String?) {
            runOnUiThread {
                showProgress(message)
            }
        }
    }

    private val viewModel: CareSourceViewModel by lazy {
        ViewModelProviders.of(this).get(CareSourceViewModel::class.java)
    }

    /**
     * A redirect delivered to this existing instance arrives here; a URI goes to doAuthorization,
     * and an intent without data falls back to reading stored auth.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        customTabsLaunched = false
        intent?.data?.let { uri ->
            careService?.let {
                doAuthorization(uri, it)
            } ?: run {
                showMessageOKCancel("CareService not set properly") { dialog, _ ->
                    dialog?.dismiss()
                }
            }
        } ?: run {
            viewModel.readPrefs(api)
        }

    }

    /**
     * Example: authWithBrowser sets the flag, the user returns without a redirect, and onResume
     * sees true and closes the screen.
     */
    override fun onResume() {
        super.onResume()
        if (customTabsLaunched) {
            finish()
        }
    }

    private var careService: CareService? = null


    /**
     * Cancelling the progress dialog cancels all HxServices requests; the outcome of getData comes
     * back through loadDataObserver or loadDataErrorObserver.
     */
    private fun doAuthorization(data: Uri, careService: CareService) {
        api.trace(TAG, "doAuthorization()")
        showProgress("Loading CareSource Health Record Data...") {
            cancelProgress()
            api.trace(TAG, "caresource parsing cancelled by the user")
            HxServices.cancelAllRequests()
        }
        api.trace(TAG, "calling getData()")
        viewModel.getData(api, careService, data, progressListener)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    /**
     * Uses the same "care_service" key that onCreate and onRestoreInstanceState read back.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        careService?.let {
            savedInstanceState.putParcelable("care_service", it)
        }


        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The restored service is also handed to careSourceApi, so requests made after recreation
        // use it.
        careService = savedInstanceState.getParcelable<CareService?>("care_service")
        careService?.let {
            api.trace(TAG, "onRestoreInstanceState()  setting care service in HxServices")
            HxServices.careSourceApi.setCareService(it)
        }

        Log.d(TAG, "care service")
    }


    override fun onDestroy() {
        if (progress != null && progress!!.isShowing) {
            progress!!.cancel()
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.va_records)
        // Observers are registered before the readPrefs or getData calls further down, so their
        // results have a receiver.
        viewModel.loadDataErrorNotifier.observe(this, loadDataErrorObserver)
        viewModel.loadDataSuccessNotifier.observe(this, loadDataObserver)
        viewModel.readPrefsErrorNotifier.observe(this, readPrefsErrorObserver)
        viewModel.readPrefsSuccessNotifier.observe(this, readPrefsSuccessObserver)
        lifecycle.addObserver(viewModel)
        // The intent extra is read first; a saved state holding "care_service" replaces it.
        intent?.let {
            if (it.hasExtra("care_service")) {
                careService = it.getParcelableExtra("care_service")
            }
        }
        savedInstanceState?.let {

            if (it.containsKey("care_service")) {
                Log.d(TAG, "savedInstanceState onCreate contains care service")
                api.trace("VaRecords", "onCreate() savedInstanceState is not null creating care service object")
                careService = it.getParcelable<CareService?>("care_service")
            }
        }


        var data: Uri? = null
        intent?.data?.let {
            data = it

            careService?.let {
                // When hasAuth returns non-null, stored auth is read through readPrefs even though
                // a redirect URI is present; only a null result exchanges the URI.
                if(viewModel.hasAuth(api)!=null){
                    viewModel.readPrefs(api)
                }else{
                    doAuthorization(data!!,it)
                }
            }?:run{
                showMessageOKCancel("CareService not set properly") { dialog, _ ->
                    dialog?.dismiss()
                }
            }
        } ?: run {
            viewModel.readPrefs(api)
        }
    }

    /**
     * Records the current time in milliseconds as the last-updated date for the returned service's
     * id, then closes the screen.
     */
    private val loadDataObserver = Observer<CareService> { item ->
        runOnUiThread {
            cancelProgressDialog()
            api.sharedPreferencesUtils.addLastUpdatedDate(item.id, DateTime.now().millis)

            finish()

        }
    }

    private val loadDataErrorObserver = Observer<HxException> { hxException ->
        runOnUiThread {
            cancelProgressDialog()

            // A 401 or 403 removes the stored "caresource_auth_info" for this user and restarts
            // browser sign-in; any other status shows its message and finishes when OK is pressed.
            if (hxException.statusCode == 401 || hxException.statusCode == 403) {
                api.trace("MedicareRecords", "Removing auth, due to ${hxException.statusCode}")
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "caresource_auth_info")
                authWithBrowser()
            } else {
                showMessageOKCancel(hxException.message) { _, _ ->
                    finish()
                }
            }

        }
    }
    private val readPrefsSuccessObserver = Observer<CareSourceAuth?> { auth ->
        runOnUiThread {
            handleAuthRead(auth)
        }
    }
    private val readPrefsErrorObserver = Observer<HxException> { _ ->
    }

    /**
     * Null auth sends the user to the browser; otherwise the download runs with the stored auth,
     * and the return inside let skips the "not set" dialog.
     */
    private fun handleAuthRead(auth: CareSourceAuth?) {
        api.trace(TAG, "handleAuthRead()")
        if (auth == null) {
            authWithBrowser()
        } else {
            showProgress("Loading Va Health Record Data...", object : BaseActivity.CancelListener {
                override fun onProgressCancelled() {
                    cancelProgress()
                    HxServices.cancelAllRequests()
                    api.trace(TAG, "caresource parsing cancelled by the user")
                }

            })
            careService?.let {
                viewModel.getData(auth, it, api, progressListener)
                return
            }
            showMessageOKCancel("CareService not set properly") { dialog, _ ->
                dialog?.dismiss()
            }


        }

    }

    private fun authWithBrowser() {
        api.trace(TAG, "auth is null")

        // Runs before the sign-in page opens.
        packageManager.setManifestAlias(this)

        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        var url: Uri? = null
        try {
            // Building the URL and starting the view activity are each wrapped in a try; a failure
            // in either shows a dialog whose OK button finishes the activity.
            url = HxServices.api.careSourceApi.createOauthIntentBuilder("zxctrabcdfffhhhhqqqreeesrr", "fhir_health_records")

            api.trace(TAG, "launching Browser for auth")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, url))
            } catch (e: Exception) {
                showMessageOKCancel("Unable to open the sign-in page") { _, _ -> finish() }
            }

        } catch (e: Exception) {
            showMessageOKCancel("Unable to open the sign-in page") { _, _ -> finish() }
        }

        // Set after the launch attempt, so the next onResume closes this screen unless a redirect
        // arrives first.
        customTabsLaunched = true

    }

}
