/*
 * Fetches Humana health records for a CareService, either with saved authorization that the view
 * model reads from preferences or through a browser sign-in that returns to this activity with a
 * callback URI. When the launching or new intent carries a data URI, doAuthorization checks its
 * state parameter against oauthState and asks the view model for the data; without one, readPrefs
 * loads saved auth and the observers pass it to handleAuthRead or authWithBrowser. careService,
 * oauthState and customTabsLaunched are kept in the saved-state bundle so a callback still matches
 * after the activity is recreated. A successful load records the update time and closes the
 * screen.
 */
package com.valdanix.ibb.refresh.authorize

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
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.common.MedicareActivityHelper
import com.valdanix.ibb.refresh.authorize.caresource.CareSourceRecords

import org.joda.time.DateTime

import java.util.UUID

class HumanaRecords : BaseActivity() {

    /**
     * Set once the browser sign-in is started, so that onResume closes the screen if the user
     * comes back without a callback; onNewIntent clears it, and it is also restored from saved
     * state.
     */
    private var customTabsLaunched = false
    /**
     * Random value sent with each browser sign-in; the callback's "state" query parameter must
     * equal it, and while it is null every callback is rejected.
     */
    private var oauthState: String? = null
    /**
     * Comes from the intent extra "care_service" or from saved state; while null, doAuthorization
     * is never reached and handleAuthRead cannot fetch, so the user sees "CareService not set
     * properly".
     */
    var careService: CareService? = null

    companion object Companion {
        private var TAG = "HumanaRecords"
    }

    /**
     * Handles a new intent given to this existing instance, such as the sign-in redirect: a data
     * URI leads to doAuthorization, and no data leads to reading saved auth again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Cleared here because onNewIntent runs before onResume, so the returning redirect is not
        // treated as an abandoned sign-in.
        customTabsLaunched = false
        api.trace("UpdateRecords", "HumanaRecords onNewIntent()")
        intent?.data?.let { uri ->
            careService?.let {
                api.trace("UpdateRecords", "doAuthorization for ${it.emrType}")
                doAuthorization(uri, it)
            } ?: kotlin.run {
                showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
            }
        } ?: kotlin.run {
            viewModel.readPrefs(api)
        }
    }

    override fun onResume() {
        super.onResume()
        // returning from the browser auth flow without a callback closes the screen
        if (customTabsLaunched) finish()
    }

    private fun doAuthorization(uri: Uri, careService: CareService) {
        api.trace("HumanaRecords", "doAuthorization()")

        // Copied to a local so the null check holds; a missing or different state, for example
        // from an older sign-in, stops here with an error dialog.
        val expectedState = oauthState
        if (expectedState == null || uri.getQueryParameter("state") != expectedState) {
            showMessageOKCancel("Authorization failed") { dialog, _ -> dialog?.dismiss() }
            return
        }

        // Cancelling the dialog closes it and cancels every pending HxServices request.
        showProgress("Loading Humana Health Record Datax...") {
            cancelProgress()
            api.trace("HumanaRecords", "humana download cancelled by the user")
            HxServices.cancelAllRequests()
        }

        api.trace("HumanaRecords", "calling view model getData()")
        // The URI overload of getData; its outcome arrives through loadDataObserver or
        // loadDataErrorObserver.
        viewModel.getData(api, careService, uri, progressListener)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        cancelProgress()
        super.onDestroy()
    }

    /**
     * The keys written here are read back by both onRestoreInstanceState and onCreate.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        careService?.let {
            savedInstanceState.putParcelable("care_service", it)
        }
        savedInstanceState.putBoolean("customTabsLaunched", customTabsLaunched)
        savedInstanceState.putString("oauth_state", oauthState)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        customTabsLaunched = savedInstanceState.getBoolean("customTabsLaunched")
        // A restored care service is also handed to HxServices.humanaApi.
        careService = savedInstanceState.getParcelable<CareService>("care_service")?.also {
            api.trace("HumanaRecords", "onRestoreInstanceState()  setting care service in HxServices")
            HxServices.humanaApi.setCareService(it)
        }
        Log.d(CareSourceRecords.TAG, "care service");
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api.trace("HumanaRecords", "HumanaRecords onCreate() creating progressListener")
        // Only updateProgress and onDataRetrieved do anything; failures reach the screen through
        // the view model's notifiers instead. Must be assigned before doAuthorization or
        // handleAuthRead use it.
        progressListener = object : MedicareActivityHelper.MedicareListener {
            override fun onFailure(apiError: ApiError?) {}
            override fun showProgress() {}
            override fun updateProgress(progress: String) {
                xupdateProgress(progress)
            }
            override fun onCmsResponseUserDeniedApp(apiError: ApiError?) {}
            override fun cancelProgress(apiError: ApiError?) {}
            override fun cancelProgress() {}
            override fun onDataRetrieved() {
                cancelProgressDialog()
            }
        }

        api.trace("HumanaRecords", "HumanaRecords onCreate() binding view")
        DataBindingUtil.setContentView<ViewDataBinding>(this, com.valdanix.iBlueButton.R.layout.humana_records)

        // Observers are tied to this activity's lifecycle, so they stop delivering once it is
        // destroyed.
        viewModel.loadDataErrorNotifier.observe(this, loadDataErrorObserver)
        viewModel.loadDataSuccessNotifier.observe(this, loadDataObserver)
        viewModel.readPrefsErrorNotifier.observe(this, readPrefsErrorObserver)
        viewModel.readPrefsSuccessNotifier.observe(this, readPrefsSuccessObserver)

        Log.d(TAG, "onCreate() 2");

        intent?.let {
            if (it.hasExtra("care_service")) {
                careService = it.getParcelableExtra("care_service")
            }
        }

        // Runs after the intent extra is read, so a saved care service replaces the one from the
        // intent.
        savedInstanceState?.let {
            oauthState = it.getString("oauth_state")
            if (it.containsKey("care_service")) {
                Log.d(TAG, "savedInstanceState onCreate contains care service");
                api.trace("HumanaRecords", "onCreate() savedInstanceState is not null creating care service object")
                careService = it.getParcelable("care_service")
            }
        }

        // Registers the view model to receive this activity's lifecycle events.
        lifecycle.addObserver(viewModel)

        // Same branching as onNewIntent, but an HxException thrown while starting authorization is
        // shown as a message.
        intent?.data?.let { uri ->
            careService?.let {
                try {
                    api.trace("HumanaRecords", "HumanaRecords calling doAuthorization()")
                    doAuthorization(uri, it)
                } catch (e: HxException) {
                    showMessageOKCancel("Failed due to ${e.message}") { dialog, _ -> dialog?.dismiss() }
                }
            } ?: run {
                api.trace("HumanaRecords", "HumanaRecords careService is null (2)")
                showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
            }
        } ?: run {
            viewModel.readPrefs(api)
        }
    }

    private val loadDataObserver = Observer<CareService> {
        runOnUiThread {
            cancelProgressDialog()
            // Stores the current time in milliseconds under this care service's id.
            api.sharedPreferencesUtils.addLastUpdatedDate(it.id, DateTime.now().millis)
            finish()
        }
    }

    private val loadDataErrorObserver = Observer<HxException> { hxException ->
        runOnUiThread {
            api.trace("HumanaRecords", "loadDataErrorObserver() status=${hxException.statusCode}")
            cancelProgress()

            // With status 401, 403, 400 or the message "revalidate", saved auth is removed and
            // sign-in restarts; for example, a 500 shows the message and finishes when the dialog
            // button is pressed.
            if (hxException.message == "revalidate" || hxException.statusCode in listOf(400, 403, 401)) {
                api.trace("HumanaRecords", "authWithBrowser()")
                api.trace("HumanaRecords", "Removing auth, due to ${hxException.statusCode}")
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "humana_auth_info")

                authWithBrowser()
            } else {
                showMessageOKCancel(hxException.message) { _, _ -> finish() }
            }
        }
    }

    private val readPrefsSuccessObserver = Observer<HumanaAuth> { humanaAuth ->
        runOnUiThread {
            api.trace("HumanaRecords", "readPrefsSuccessObserver()")
            handleAuthRead(humanaAuth)
        }
    }

    private val readPrefsErrorObserver = Observer<HxException> { hxException ->
        runOnUiThread {
            api.trace("HumanaRecords", "readPrefsErrorObserver() status=${hxException.statusCode}")
            // Only 401 or 403 lead to removing auth and signing in again; any other status is just
            // traced.
            if (hxException.statusCode in listOf(403, 401)) {
                api.trace("HumanaRecords", "Removing auth, due to ${hxException.statusCode}")
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "humana_auth_info")
                api.trace("HumanaRecords", "authWithBrowser()")
                authWithBrowser()
            }
        }
    }

    /**
     * With no saved auth, goes to browser sign-in; otherwise fetches with the stored auth, and the
     * result reaches loadDataObserver or loadDataErrorObserver.
     */
    private fun handleAuthRead(auth: HumanaAuth?) {
        if (auth == null) {
            authWithBrowser()
        } else {
            // progress dialog
            showProgress("Loading Humana Health Record Data...") {
                cancelProgress()
                api.trace("MedicareRecords", "Humana parsing cancelled by the user")
                HxServices.cancelAllRequests()
            }
            careService?.let {
                viewModel.getData(auth, it, api, progressListener)
            } ?: run {
                showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
            }
        }

    }

    // authenticate
    private fun authWithBrowser() {
        api.trace("HumanaRecords", "auth is null")
        packageManager.setManifestAlias(this)

        // build the browser intent object
        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // A fresh state for each launch replaces the previous one, so a callback from an earlier
        // sign-in fails the check in doAuthorization.
        val state = UUID.randomUUID().toString()
        oauthState = state
        val uri = HxServices.api.humanaApi.createOauthIntent(state = state)

        // launch the browser
        api.trace("HumanaRecords", "launching Browser for auth")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // If no activity can open the sign-in URI, the dialog's button closes the screen.
            showMessageOKCancel("Unable to open the sign-in page") { _, _ -> finish() }
        }

        // Set after the launch attempt so the next onResume without a redirect finishes the
        // activity.
        customTabsLaunched = true
    }

    /**
     * Obtained through ViewModelProviders with this activity as owner, and created on first use.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(HumanaViewModel2::class.java) }
    lateinit var progressListener: MedicareActivityHelper.MedicareListener
}
