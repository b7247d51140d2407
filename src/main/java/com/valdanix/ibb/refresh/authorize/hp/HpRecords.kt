/*
 * Runs a HealthPartners record refresh as a screen that either reuses stored authorization or
 * sends the user through a browser OAuth login and then loads data. In onCreate and in
 * onNewIntent, the care service is resolved and the intent's data URI picks the path. Without a
 * URI, stored auth is read from preferences. With a URI, it is treated as the login redirect and
 * handed to the view model behind a progress dialog. Results come back through four view model
 * LiveData notifiers observed here: a load success records the last-updated time and finishes,
 * while 401 or 403 clears the stored auth and restarts the browser login. The careService field is
 * shared by every path and is saved across recreation.
 */
package com.valdanix.ibb.refresh.authorize.hp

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
import com.valdanix.android.hxservices.public_models.hp.HpAuth
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.common.MedicareActivityHelper
import com.valdanix.ibb.refresh.authorize.EpicRecords
import com.valdanix.ibb.refresh.authorize.setManifestAlias
import com.valdanix.ibb.refresh.authorize.caresource.CareSourceRecords

import org.joda.time.DateTime

class HpRecords : BaseActivity() {

    init {
        // Runs at construction, before onCreate, so each new instance starts with the HxServices
        // cache cleared.
        HxServices.clearCache()
    }

    companion object {
        var TAG = "HpRecords"
    }
    /**
     * Filled, in increasing priority, from saved state, from HxServices.hpApi and from the
     * launching intent's care_service extra; when it is null, each load path shows the CareService
     * not set properly message instead.
     */
    var careService: CareService? = null
    /**
     * Handles a finished data load: closes the progress dialog, stores the current time in
     * milliseconds as the last update for this care service's id, then ends the activity.
     */
    private val loadDataObserver =
        Observer<CareService> { careService ->
            runOnUiThread {
                cancelProgressDialog()

                api.getSharedPreferencesUtils().addLastUpdatedDate(
                    careService.id,
                    DateTime.now().millis
                )
                Log.d(TAG, "calling finish!")
                finish()
            }
        }
    private val loadDataErrorObserver =
        Observer<HxException> { it ->
            runOnUiThread {
                cancelProgressDialog()
                // An unauthorized response drops the stored auth and starts a new browser login
                if (it.statusCode == 403 || it.statusCode == 401) {
                    api.trace("HealthPartners", "Removing auth, due to " + it.statusCode)
                    api.sharedPreferencesUtilsKeys.removeAuth(
                        api.userid,
                        "hp_auth_info"
                    )
                    authWithBrowser()
                } else {
                    showMessageOKCancel(it.message) { di: DialogInterface, i: Int ->
                        finish()
                    }
                }
            }
        }


    /**
     * A null auth means nothing is stored, which handleAuthRead turns into a browser login.
     */
    private val readPrefsSuccessObserver =
        Observer<HpAuth?> { auth -> runOnUiThread { handleAuthRead(auth) } }


    private val readPrefsErrorObserver = Observer<HxException> { error ->
        api.trace("HpRecords", "readPrefsErrorObserver")
        // On 401 and 403 the stored auth is dropped and a fresh browser login starts. Any other
        // error is shown and the activity finishes when the dialog button is pressed.
        if (error.statusCode == 403 || error.statusCode == 401) {
            api.trace("HpRecords", "readPrefsErrorObserver status=" + error.statusCode)
            api.trace("HealthPartners", "Removing auth, due to " + error.statusCode)
            api.sharedPreferencesUtilsKeys.removeAuth(
                api.userid,
                "hp_auth_info"
            )
            authWithBrowser()
        } else {
            runOnUiThread {
                showMessageOKCancel(error.message) { di: DialogInterface, i: Int ->
                    finish()
                }
            }
        }
    }


    /**
     * Created on first use in onCreate and scoped to this activity by ViewModelProviders, so it
     * and its notifiers outlive a configuration change.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(HpViewModel::class.java) }

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The care service is re-read from HxServices.hpApi, and the launched flag is cleared so
        // the onResume that follows a new intent does not finish the activity.
        careService = HxServices.hpApi.careService
        customTabsLaunched = false
        var data : Uri? = null
        if (intent != null) data = intent.data
        api.trace("HpRecords", "onNewIntent()")
        // A data URI is exchanged via doAuthorization; without one the stored auth is read
        // instead.
        data?.let {
            careService?.let { careService ->
                doAuthorization(it, careService)
            } ?: kotlin.run {
                showMessageOKCancel("CareService not set properly") { di: DialogInterface?, i: Int ->
                    di?.dismiss()
                }
            }
        } ?: kotlin.run { viewModel.readPrefs(api) }
    }

    // Set once the browser login is launched; the activity finishes when it comes back to the foreground
    private var customTabsLaunched = false

    override fun onResume() {
        super.onResume()
        if (customTabsLaunched) finish()
    }

    /**
     * Shows a progress dialog whose cancel action closes it and cancels all pending HxServices
     * requests, then passes the redirect URI and care service to the view model.
     */
    private fun doAuthorization(data: Uri, careService: CareService) {
        api.trace("HpRecords", "doAuthorization()")
        showProgress("Loading HealthPartners Health Record Data...") {
            cancelProgress()
            api.trace("HpRecords", "health partners parsing cancelled by the user")
            HxServices.cancelAllRequests()
        }
        api.trace("HpRecords", "calling getData()")
        viewModel.getData(api, careService, data, listener)
    }

    /**
     * Listener for the redirect path that only logs progress text; nothing here closes the dialog
     * opened by doAuthorization, while both load observers call cancelProgressDialog.
     */
    var listener: MedicareActivityHelper.MedicareListener = object : MedicareActivityHelper.MedicareListener {
        override fun updateProgress(s: String) {
            Log.d("progress", "updateProgress s=$s")
        }
        override fun cancelProgress() {
        }
        override fun cancelProgress(apiError: ApiError?) {
        }
        override fun onFailure(e: ApiError) {
        }
        override fun showProgress() {
        }
        override fun onDataRetrieved() {
        }
        override fun onCmsResponseUserDeniedApp(ex: ApiError?) {
        }
    }


    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations removes the transition animation as the activity pauses.
        overridePendingTransition(0, 0);
    }


    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "destroying")
    }
    /**
     * Keeps careService under care_service so onCreate or onRestoreInstanceState can put it back
     * on HxServices.hpApi after recreation.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        if (this.careService != null) {
            savedInstanceState.putParcelable("care_service", careService)
        }
        super.onSaveInstanceState(savedInstanceState)
    }
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        careService = savedInstanceState.getParcelable<CareService>("care_service")
        // Pushes the restored care service back into HxServices.hpApi, the value onNewIntent
        // reads.
        careService?.let { HxServices.hpApi.setCareService(it) }
        Log.d(EpicRecords.TAG, "care service")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.epic_records)
        // LiveData observers are bound to this activity's lifecycle, so results are delivered only
        // while it is at least started and are dropped after it is destroyed.
        viewModel.loadDataErrorNotifier.observe(this, loadDataErrorObserver)
        viewModel.loadDataSuccessNotifier.observe(this, loadDataObserver)
        viewModel.readPrefsErrorNotifier.observe(this, readPrefsErrorObserver)
        viewModel.readPrefsSuccessNotifier.observe(this, readPrefsSuccessObserver)
        savedInstanceState?.let {
            if (savedInstanceState.containsKey("care_service")) {
                Log.d(CareSourceRecords.TAG, "savedInstanceState onCreate contains care service")
                api.trace(
                    "HpRecords",
                    "onCreate() savedInstanceState is not null creating care service object"
                )
                careService =
                    savedInstanceState.getParcelable<CareService>("care_service")
                careService?.let { HxServices.hpApi.setCareService(it) }
            }
        }
        // A care service already held by HxServices.hpApi overrides the saved one, and the intent
        // extra below overrides both.
        if (HxServices.hpApi.careService != null) {
            careService = HxServices.hpApi.careService
        }

        intent?.let {
            if (it.hasExtra("care_service")) {
                this.careService = it.getParcelableExtra<CareService>("care_service")
            }
        }
        lifecycle.addObserver(viewModel)
        // With a URI and a care service, a non-null hasAuth result sends the flow to readPrefs and
        // leaves the URI unused; the URI is exchanged only when hasAuth returns null. Without a
        // URI, preferences are read.
        intent.data?.let { uri ->
            careService?.let { careService ->
                viewModel.hasAuth(api)?.let {
                    viewModel.readPrefs(api)
                } ?: kotlin.run { doAuthorization(uri, careService) }
            } ?: kotlin.run {
                showMessageOKCancel("CareService not set properly") { di: DialogInterface?, i: Int ->
                    di?.dismiss()
                }
            }
        } ?: kotlin.run { viewModel.readPrefs(api) }

    }


    /**
     * Null auth starts the browser login; otherwise data is loaded with the stored auth and
     * progressListener, behind a dialog whose cancel action cancels all HxServices requests.
     */
    private fun handleAuthRead(auth: HpAuth?) {
        api.trace("HpRecords", "handleAuthRead()")
        if (auth == null) {
            authWithBrowser()
        } else {
            showProgress("Loading Medicare Health Record Data...") {
                cancelProgress()
                api.trace("HpRecords", "health partners parsing cancelled by the user")
                HxServices.cancelAllRequests()
            }
            careService?.let {
                viewModel.getData(auth, it, api, progressListener)
            } ?: kotlin.run {
                showMessageOKCancel("CareService not set properly") { di: DialogInterface?, i: Int ->
                    di?.dismiss()
                }
            }

        }
    }

    /**
     * Only onDataRetrieved acts, closing the progress dialog shown by handleAuthRead.
     */
    var progressListener: MedicareActivityHelper.MedicareListener = object : MedicareActivityHelper.MedicareListener {
        override fun updateProgress(s: String) {}
        override fun cancelProgress() {}
        override fun cancelProgress(apiError: ApiError?) {}
        override fun onFailure(e: ApiError) {}
        override fun showProgress() {}
        override fun onDataRetrieved() {
            cancelProgressDialog()
        }
        override fun onCmsResponseUserDeniedApp(e: ApiError?) {

        }
    }


    /**
     * Applies setManifestAlias, then builds a Custom Tab with NEW_TASK and SINGLE_TOP flags; the
     * care service is stored on HxServices.api.hpApi before createOauthIntent builds the login
     * URI.
     */
    private fun authWithBrowser() {
        api.trace("HpRecords", "auth is null")
        packageManager.setManifestAlias(this);
        val builder : CustomTabsIntent.Builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build();
        customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        careService?.let {
            HxServices.api.hpApi.careService = it
        }

        val uri = HxServices.api.hpApi.createOauthIntent()
        api.trace("HpRecords", "launching Browser for auth")
        // If launching the Custom Tab throws, the same URI is opened with a plain ACTION_VIEW
        // intent.
        try {
            customTabsIntent.launchUrl(this@HpRecords, uri!!)
        } catch (e: Exception) {
           val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        // Set after either launch, so the next onResume finishes this activity unless onNewIntent
        // clears it first.
        customTabsLaunched = true
    }

}
