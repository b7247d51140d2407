/*
 * Runs the HealthPartners authorization and record download as an activity. onCreate registers
 * observers on the view model and recovers a CareService from the intent extra or saved state. It
 * then either treats the intent's data URI as the OAuth redirect and starts the download, or asks
 * the view model to read stored auth. A null auth result opens the OAuth page in a Custom Tab, and
 * the redirect later returns through onNewIntent. Load results and progress come back through the
 * view model's notifiers and progressListener, which post UI work with runOnUiThread.
 */
package com.valdanix.ibb.refresh.authorize.healthpartners

import android.content.DialogInterface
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
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersAuth
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.Utilities
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.refresh.authorize.setManifestAlias

class HealthPartnersRecords : BaseActivity() {
    companion object {
        private var TAG = "HealthPartnersRecords"
    }

    /**
     * Set after the OAuth page is launched; while it is true, onResume finishes the activity, so
     * returning without a redirect closes the screen.
     */
    private var customTabsLaunched = false
    private val viewModel: HealthPartnersViewModel2 by lazy {
        ViewModelProviders.of(this).get(
                HealthPartnersViewModel2::class.java)
    }

    /**
     * Every path that starts a download needs this non-null; when it is null, a "CareService not
     * set properly" dialog is shown instead.
     */
    var careService: CareService? = null

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Cleared first because onResume follows onNewIntent, so an arriving redirect does not
        // close the activity.
        customTabsLaunched = false
        val uri = intent?.data
        if (uri != null) {
            careService?.let {
                doAuthorization(uri, it)
            } ?: showMessageOKCancel("CareService not set properly", DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() })
        } else {
            // Without a data URI this falls back to the same stored-auth check that onCreate
            // performs.
            viewModel.readPrefs(api)
        }
    }

    override fun onResume() {
        super.onResume()
        if (customTabsLaunched) {
            finish()
        }
    }

    private fun doAuthorization(data: Uri, careService: CareService) {
        api.trace("HealthPartnersRecords", "doAuthorization()")
        // Cancelling the dialog calls HxServices.cancelAllRequests; the outcome arrives later
        // through the view model's load notifiers, not as a return value.
        showProgress("Loading HealthPartners Health Record Data...", object : BaseActivity.CancelListener {
            override fun onProgressCancelled() {
                cancelProgress()
                api.trace("HealthPartnersRecords", "humana download cancelled by the user")
                HxServices.cancelAllRequests()
            }
        })
        api.trace("HealthPartnersRecords", "calling view model getData()")
        viewModel.getData(api, careService, data, progressListener)
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations removes the transition when this activity is paused.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // Cancels a still-visible progress dialog before the activity is destroyed.
        if (progress != null && progress!!.isShowing) {
            progress!!.cancel()
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        api.trace("HealthPartnersRecords", "onSaveInstanceState()")
        careService?.let {
            api.trace("HealthPartnersRecords", "onSaveInstanceState() setting care service")
            // Uses the same "care_service" key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putParcelable("care_service", it)
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        careService = savedInstanceState.getParcelable("care_service")
        api.trace("HealthPartnersRecords", "onRestoreInstanceState() setting care service")
        // Hands the restored service back to healthPartnersApi, so later API calls use it after
        // the activity is recreated.
        careService?.let { HxServices.healthPartnersApi.setCareService(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate() epic")
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.humana_records)
        // Observers are attached before any load or prefs read starts below, so their results are
        // observed.
        viewModel.apply {
            loadDataErrorNotifier.observe(this@HealthPartnersRecords, loadDataErrorObserver)
            loadDataSuccessNotifier.observe(this@HealthPartnersRecords, loadDataObserver)
            readPrefsErrorNotifier.observe(this@HealthPartnersRecords, readPrefsErrorObserver)
            readPrefsSuccessNotifier.observe(this@HealthPartnersRecords, readPrefsSuccessObserver)
        }
        Log.d(TAG, "onCreate() 2")
        intent?.let {
            if (it.hasExtra("care_service")) {
                careService = it.getParcelableExtra("care_service")
            }
        }

        // This runs after the intent extra is read, so a saved CareService replaces the one from
        // the intent.
        savedInstanceState?.let {
            if (savedInstanceState.containsKey("care_service")) {
                Log.d(TAG, "savedInstanceState onCreate contains care service")
                api.trace("HealthPartnersRecords", "onCreate() savedInstanceState is not null creating care service object")
                careService = savedInstanceState.getParcelable<CareService>("care_service")
                careService?.let { HxServices.healthPartnersApi.setCareService(it) }
            }
        }

        lifecycle.addObserver(viewModel)

        val uri = intent.data
        if (uri != null) {
            careService?.let {
                // Only an HxException thrown synchronously is caught here; later failures arrive
                // through loadDataErrorNotifier.
                try {
                    doAuthorization(uri, it)
                } catch (e: HxException) {
                    showMessageOKCancel("Failed due to ${e.message}", DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() })
                }
            } ?: showMessageOKCancel("CareService not set properly", DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() })
        } else {
            viewModel.readPrefs(api)
        }
    }

    private fun handleAuthRead(prefs: HealthPartnersAuth?) {
        // A null prefs value takes the OAuth path: the browser is launched and the method returns
        // without starting a download.
        prefs ?: run {
            // prefs will be null if the user is not already authenticated
            packageManager.setManifestAlias(this)
            CustomTabsIntent.Builder().build().also { intent ->
                val uri = HxServices.api.healthPartnersApi.createOauthIntent("healthPartners state")
                try {
                    intent.launchUrl(this, uri)
                } catch (e: Exception) {
                    // If the Custom Tab launch throws, the same URI is opened with a plain
                    // ACTION_VIEW intent.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                customTabsLaunched = true
            }
            return
        }
        // Stored auth exists, so the download starts directly with a cancellable dialog whose
        // cancel stops all HxServices requests.
        progressDialog = Utilities(this).createProgressDialog(this, "Loading HealthPartners Data...", DialogInterface.OnCancelListener { _ ->
            cancelProgressDialog()
            api.trace("HealthPartnersRecords", "epic download cancelled by the user")
            HxServices.cancelAllRequests()
        })
        progress.show()
        careService?.let { viewModel.getData(prefs, it, api, progressListener) }
                ?: showMessageOKCancel("CareService not set properly", DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() })
    }

    private val loadDataObserver = Observer<Boolean> {
        it?.let {
            // If a progress dialog exists, it is cancelled when showing and the activity then
            // finishes; a null success value does nothing.
            runOnUiThread { progress?.apply { if (isShowing) cancel(); finish() } }
        }
    }
    private val loadDataErrorObserver = Observer<HxException> {
        runOnUiThread {
            cancelProgress()
            // Pressing the dialog button finishes the activity, so a load error ends this screen.
            showMessageOKCancel(it.message, DialogInterface.OnClickListener { _, _ -> finish() })
        }
    }

    private val readPrefsSuccessObserver = Observer<HealthPartnersAuth> {
        // Handles both outcomes: a null auth starts OAuth, while a non-null auth starts the
        // download.
        runOnUiThread { handleAuthRead(it) }
    }

    private val readPrefsErrorObserver = Observer<HxException> {
    }

    /**
     * Each stage callback turns emrKey into a label with decodeEmr and updates the progress text
     * on the UI thread; complete cancels the dialog.
     */
    var progressListener: ProgressListener = object : ProgressListener {
        override fun progress(emrKey: Int, message: String?) {
            runOnUiThread { showProgress(message) }
        }

        override fun downloadProgress(emrKey: Int, progressListenerID: Int) {
            runOnUiThread { showProgress("Downloading " + decodeEmr(emrKey) + " medical record") }
        }

        override fun parsingProgress(emrKey: Int, progressListenerID: Int) {
            runOnUiThread { showProgress("Decoding " + decodeEmr(emrKey) + " medical record") }
        }

        override fun transformProgress(emrKey: Int, progressListenerID: Int) {
            runOnUiThread { showProgress("Transforming to iBlueButton Format " + decodeEmr(emrKey) + " medical record") }
        }

        override fun complete(emrKey: Int) {
            progress?.cancel()
        }
    }
}
