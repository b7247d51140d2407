/*
 * Loads Medicare health records, either with a stored authorization or through a browser OAuth
 * flow whose callback URL reopens this activity with the result in its intent data. onCreate and
 * onNewIntent pick a care service and then either authorize with the callback URI or ask the view
 * model to read stored preferences. The view model answers through four LiveData observers. Stored
 * auth leads to a data load or a browser launch, a successful load records the update time and
 * finishes, and a 401 or 403 clears the stored auth and restarts the browser flow. The
 * customTabsLaunched flag closes the activity when it resumes after the browser was launched.
 */
package com.valdanix.ibb.refresh.authorize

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
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.common.MedicareActivityHelper.MedicareListener
import com.valdanix.ibb.refresh.authorize.caresource.CareSourceRecords
import org.joda.time.DateTime

class MedicareRecords : BaseActivity() {
    var careService: CareService? = null

    /**
     * Set by authWithBrowser and cleared by onNewIntent; onResume finishes the activity while it
     * is true.
     */
    private var customTabsLaunched: Boolean = false
    var TAG: String = "MedicareRecords"


    // If the oauth request was resolved through a registered intent filter then handle authorization
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        careService = HxServices.medicareApi.careService
        // Cleared before onResume runs, so delivery of the callback intent does not make onResume
        // finish the activity.
        customTabsLaunched = false
        // With callback data and a care service, authorization runs; with data but no care
        // service, an error dialog is shown; without data, the stored auth is read instead.
        intent?.data?.let {  uri ->
            careService?.let {
                doAuthorization(uri, it)
            } ?: run {
                showMessageOKCancel("CareService not set properly") { dialog, which ->
                    dialog?.dismiss()
                }
            }
        } ?: run {
            viewModel.readPrefs(api)
        }
    }

    override fun onResume() {
        super.onResume()
        // Still set means the browser was launched and no new intent cleared the flag before this
        // resume, so the activity closes.
        if (customTabsLaunched) {
            finish()
        }
    }

    /**
     * Shows a progress dialog whose cancel action also cancels every pending HxServices request,
     * then passes the callback URI to the view model with the no-op listener.
     */
    private fun doAuthorization(uri: Uri, careService: CareService) {
        api.trace("MedicareRecords","doAuthorization()")
        showProgress("Loading Medicare Health Record Data...") {
            cancelProgress()
            api.trace("MedicareRecords","medicare parsing cancelled by the user")
            HxServices.cancelAllRequests()
        }
        api.trace("MedicareRecords","calling getData()")
        viewModel.getData(api, careService, uri, listener)
    }

    override fun onPause() {
        super.onPause()
        // Zero animation resources suppress the transition animation.
        overridePendingTransition(0,0)
    }

    /**
     * Saved under "care_service", the key that onCreate and onRestoreInstanceState read back.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        careService?.let {
            savedInstanceState.putParcelable("care_service", it)
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getParcelable returns null if nothing was saved, and in that case HxServices is left
        // unchanged.
        careService = savedInstanceState.getParcelable<CareService>("care_service")
        careService?.let {
            api.trace("MedicareRecords","onRestoreInstanceState()  setting care service in HxServices")
            HxServices.hpApi.setCareService(it)
        }
        Log.d(CareSourceRecords.TAG,"care service")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.epic_records)
        // Observers are registered before the readPrefs and getData calls below that produce their
        // results.
        viewModel.loadDataErrorNotifier.observe(this, loadDataErrorObserver)
        viewModel.loadDataSuccessNotifier.observe(this, loadDataObserver)
        viewModel.readPrefsErrorNotifier.observe(this, readPrefsErrorObserver)
        viewModel.readPrefsSuccessNotifier.observe(this, readPrefsSuccessObserver)
        // restore the care service from the saved state
        if (savedInstanceState != null && savedInstanceState.containsKey("care_service")) {
            Log.d(TAG, "savedInstanceState onCreate contains care service")
            api.trace("MedicareRecords","onCreate() savedInstanceState is not null creating care service object")
            careService = savedInstanceState.getParcelable<CareService>("care_service")
            careService?.let {
                HxServices.api.medicareApi.setCareService(it)
            }
        }

        // Later sources override earlier ones: saved state, then the shared medicare API's care
        // service, then an intent extra.
        if (HxServices.medicareApi.careService != null) {
            careService = HxServices.medicareApi.careService
        }
        intent?.let { intent ->
            if (intent.hasExtra("care_service")) {
                careService = intent.getParcelableExtra("care_service")
            }
        }
        lifecycle.addObserver(viewModel)
        intent.data?.let { uri -> // opened from the registered callback url
            careService?.let {
                // When a stored auth already exists, the callback URI is ignored and the
                // stored-auth path through readPrefs is used instead.
                if (viewModel.hasAuth(api) != null) {
                    viewModel.readPrefs(api)
                }
                else {
                    doAuthorization(uri, it)
                }
            } ?: run {
                showMessageOKCancel("CareService not set properly") { dialog, which ->
                    dialog?.dismiss()
                }
            }

        } ?: run {
            viewModel.readPrefs(api)
        }
    }

    /**
     * Created lazily on first use, which happens in onCreate after super.onCreate.
     */
    private val viewModel : MedicareViewModel by lazy {
        ViewModelProviders.of(this).get(MedicareViewModel::class.java)
    }

    /**
     * Passed with the callback URI to getData; its callbacks only log progress text.
     */
    var listener : MedicareListener = object : MedicareListener {
        override fun onDataRetrieved() {
        }

        override fun onFailure(apiError: ApiError?) {
        }

        override fun onCmsResponseUserDeniedApp(apiError: ApiError?) {
        }
        override fun showProgress() {}
        override fun updateProgress(s: String?) {
            Log.d("progress", "updateProgress s=$s")

        }

        override fun cancelProgress() {}

        override fun cancelProgress(apiError: ApiError?) {}
    }

    /**
     * Passed with a stored auth to getData; only onDataRetrieved acts, by closing the progress
     * dialog.
     */
    var progressListener : MedicareListener = object : MedicareListener {
        override fun showProgress() {}
        override fun updateProgress(s: String?) {}
        override fun cancelProgress() {}
        override fun cancelProgress(apiError: ApiError?) {}

        override fun onDataRetrieved() {
            cancelProgressDialog()
        }
        override fun onFailure(apiError: ApiError?) {
        }

        override fun onCmsResponseUserDeniedApp(apiError: ApiError?) {

        }
    }

    /**
     * Runs at construction, before onCreate, so the HxServices cache is cleared each time a new
     * instance is created.
     */
    init {
        HxServices.clearCache()
    }

    /**
     * A null auth means nothing usable is stored, so the browser flow starts; otherwise data is
     * loaded with the stored auth.
     */
    private fun handleAuthRead(auth: MedicareAuth?) {
        api.trace("MedicareRecords","handleAuthRead()")
        if (auth == null) {//auth wasn't passed, so open browser
            authWithBrowser()
        } else { // load the data using the stored auth
            showProgress("Loading Medicare Health Record Data...") {
                cancelProgress()
                api.trace("MedicareRecords","medicare parsing cancelled by the user")
                HxServices.cancelAllRequests()
            }

            careService?.let {
                viewModel.getData(auth, it, api, progressListener)
            } ?: run {
                showMessageOKCancel("CareService not set properly") { dialog, which ->
                    dialog?.dismiss()
                }
            }


        }
    }

    private fun authWithBrowser() {
        api.trace("MedicareRecords","auth is null")
        packageManager.setManifestAlias(this)
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // SINGLE_TOP and NEW_TASK are combined with a bitwise or.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent
                .FLAG_ACTIVITY_NEW_TASK)
        // The care service must be on the medicare API before createOauthIntent builds the
        // authorization URI.
        careService?.let {
            HxServices.api.medicareApi.setCareService(it)
        }
        var uri = HxServices.api.medicareApi.createOauthIntent()
        api.trace("MedicareRecords","launching Browser for auth")
        // If the Custom Tabs launch throws, the same URI is opened with a plain ACTION_VIEW
        // intent.
        try {
            customTabsIntent.launchUrl(this, uri)
        } catch (e: Exception) {
            Intent(Intent.ACTION_VIEW, uri).let { browserIntent -> startActivity(browserIntent) }
        }
        // Set after either launch path, so returning to this activity without a callback closes
        // it.
        customTabsLaunched = true
    }

    /**
     * Observers
     */
    private val loadDataObserver = Observer<CareService> { dataLoaded ->
        runOnUiThread {
            cancelProgressDialog()

                // Stores the current time in epoch milliseconds as the last update date, keyed by
                // the loaded care service's id.
                api.sharedPreferencesUtils.addLastUpdatedDate(
                    dataLoaded.id,
                    DateTime.now().millis
                )
            finish()
        }
    }

    private val loadDataErrorObserver = Observer<HxException>{ error->
        runOnUiThread {
            cancelProgressDialog()

            // A 401 or 403 is treated as a rejected authorization: the stored medicare auth is
            // removed, so a later readPrefs does not return it, and the browser flow starts again.
            when (error.statusCode) {
                401, 403 -> {
                    api.trace("MedicareRecords","Removing auth, due to ${error.statusCode}")
                    api.sharedPreferencesUtilsKeys.removeAuth(api.userid,
                        "key_medicare_auth")
                    authWithBrowser()

                }
                else -> {
                    // Any other status shows the error message, and confirming the dialog finishes
                    // the activity.
                    showMessageOKCancel(error.message, DialogInterface.OnClickListener { dialog, which ->
                        finish()
                    })

                }
            }
        }
    }

    private val readPrefsErrorObserver = Observer<HxException>{ error->
        runOnUiThread {
            when (error.statusCode) {
                // Other read errors are ignored, and the activity stays open without loading.
                401, 403 -> authWithBrowser()
                else -> {
                }
            }
        }
    }

    private val readPrefsSuccessObserver = Observer<MedicareAuth> { auth ->
        runOnUiThread {
            // The auth may be null, and handleAuthRead then starts the browser flow.
            handleAuthRead(auth)
        }
    }

}
