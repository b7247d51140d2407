/*
 * Drives sign-in and download of one care service's health records inside an activity. At start-up
 * the activity takes the care service from the launching intent or saved state. It then either
 * exchanges a redirect URI for data or reads stored credentials through the view model; missing
 * credentials open the sign-in page in a browser, whose redirect comes back through onNewIntent.
 * The view model reports results through four observed notifiers, and each observer that acts
 * posts to the UI thread before touching dialogs. A successful load records a last-updated time
 * and closes the activity; a 401 or 403 restarts browser sign-in, and any other error drops the
 * stored credentials.
 */
package com.valdanix.ibb.refresh.authorize.united_health_care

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
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.refresh.authorize.setManifestAlias
import org.joda.time.DateTime

class UnitedHealthCareRecords : BaseActivity() {
    /**
     * Resolved on first use, which is in onCreate, so the provider is only queried once the
     * activity is attached.
     */
    private val viewModel: UnitedHealthcareViewModel by lazy {
        ViewModelProviders.of(this).get(UnitedHealthcareViewModel::class.java)
    }

    /**
     * Read from the "care_service" key of the launch intent or saved state; while it is null,
     * every data path ends in the "CareService not set properly" dialog.
     */
    private var careService: CareService? = null
    /**
     * Set when browser sign-in is started; onResume finishes the activity while it is true, and
     * onNewIntent clears it so a returning redirect is not closed out.
     */
    private var customTabsLaunched: Boolean = false

    var progressListener: ProgressListener
    private val loadDataObserver: Observer<CareService> = Observer { value ->
        runOnUiThread {
            cancelProgressDialog()
            // Stores the current time in milliseconds against the service id as its last update,
            // then closes the activity.
            api.sharedPreferencesUtils.addLastUpdatedDate(value.id, DateTime.now().millis)
            finish()
        }
    }

    private val loadDataErrorObserver: Observer<HxException> = Observer { value ->
        runOnUiThread {
            cancelProgressDialog()

            // 401 and 403 mean the stored credentials were rejected, so sign-in starts again
            // instead of an error being shown.
            if (value.statusCode == 403 || value.statusCode == 401) {
                authWithBrowser()
            } else {
                // Removes this user's stored credentials before reporting the error; confirming
                // the dialog closes the activity.
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "unitedhealthcare_auth_info")
                showMessageOKCancel(value.message) { _, _ ->
                    finish()
                }
            }
        }
    }


    private val readPrefsSuccessObserver: Observer<UnitedHealthcareAuth> = Observer { auth ->
        runOnUiThread {
            handleAuthRead(auth)
        }
    }
    /**
     * A failed preference read is ignored, so nothing further happens on that path.
     */
    private val readPrefsErrorObserver: Observer<HxException> = Observer {
        //do nothing
    }

    /**
     * Runs at construction, before onCreate, so the service cache is cleared for each new activity
     * instance and the listener exists before any getData call.
     */
    init {
        HxServices.clearCache()
        progressListener = object : ProgressListener {
            override fun complete(emr: Int) {
                progress?.cancel()
            }

            override fun downloadProgress(emr: Int, type: Int) {
                // Each progress update is posted to the UI thread before it changes the dialog.
                runOnUiThread {
                    showProgress("Downloading ${decodeEmr(emr)} medical record")
                }
            }

            override fun parsingProgress(emr: Int, type: Int) {
                runOnUiThread {
                    showProgress("Decoding ${decodeEmr(emr)} medical record")
                }
            }

            override fun transformProgress(emr: Int, type: Int) {
                runOnUiThread {
                    showProgress("Transforming to iBlueButton Format ${decodeEmr(emr)} medical record")
                }
            }

            override fun progress(emr: Int, message: String?) {
                runOnUiThread {
                    showProgress(message)
                }
            }
        }
    }

   override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Cleared first so the onResume that follows this redirect does not finish the activity.
        customTabsLaunched = false
        // A data URI is the sign-in redirect: it is exchanged for data when a care service is
        // known, otherwise an error dialog appears, and either way the preference read below is
        // skipped.
        intent?.data?.run {
            careService?.let {
                doAuthorization(this, it)
            } ?: showMessageOKCancel("CareService not set properly") { dialogInterface, _ ->
                dialogInterface?.dismiss()
            }
            return
        }
        // Without a URI, stored credentials are read again, which continues in handleAuthRead.
        viewModel.readPrefs(api)
    }

    override fun onResume() {
        super.onResume()
        // True here means the user came back from the browser without a redirect reaching
        // onNewIntent, so the flow is abandoned.
        if (customTabsLaunched) {
            finish()
        }
    }

    private fun doAuthorization(uri: Uri, careService: CareService) {
        api.trace(TAG, "doAuthorization()")
        // Cancelling this dialog stops every outstanding service request.
        showProgress("Loading UnitedHealthcare Health Record Data...") {
            cancelProgress()
            api.trace(TAG, "UnitedHealthcare parsing cancelled by the user")
            HxServices.cancelAllRequests()

        }
        api.trace(TAG, "calling getData()")
        // Results arrive through the load notifiers observed in onCreate.
        viewModel.getData(
            api,
            careService,
            uri,
            progressListener
        )
    }

    override fun onPause() {
        super.onPause()
        // Zero resources turn off the transition animation.
        overridePendingTransition(0, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        careService?.let {
            // Kept under the same key the launch intent uses, so onCreate and
            // onRestoreInstanceState can read it back.
            outState.putParcelable("care_service", it)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        careService = savedInstanceState.getParcelable("care_service")
        careService?.let {
            // Registers the restored service with the shared service API, as onCreate does for the
            // intent extra.
            HxServices.unitedHealthcareApi.setCareService(it)
        }
        Log.d(TAG, "care service")
    }

    override fun onDestroy() {
        progress?.let {
            if (it.isShowing) {
                it.cancel()
            }
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.va_records)

        viewModel.loadDataErrorNotifier.observe(this, loadDataErrorObserver)
        viewModel.loadDataSuccessNotifier.observe(this, loadDataObserver)
        viewModel.readPrefsErrorNotifier.observe(this, readPrefsErrorObserver)
        viewModel.readPrefsSuccessNotifier.observe(this, readPrefsSuccessObserver)
        // The view model is itself a lifecycle observer and follows this activity's lifecycle.
        lifecycle.addObserver(viewModel)

        intent?.let {
            if (it.hasExtra("care_service")) {
                careService = it.getParcelableExtra("care_service")
                careService?.let { service ->
                    HxServices.unitedHealthcareApi.setCareService(service)
                }
            }
        }

        // Saved state is applied after the intent extra, so on re-creation the saved service
        // replaces the one from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("care_service")) {
            Log.d(TAG, "savedInstanceState onCreate contains care service")
            api.trace(
                TAG,
                "onCreate() savedInstanceState is not null creating care service object"
            )
            careService = savedInstanceState.getParcelable("care_service")
            careService?.let {
                HxServices.unitedHealthcareApi.setCareService(it)
            }
        }


        // A launch carrying a URI goes straight to authorization: stored credentials are read if
        // the view model reports any, otherwise the URI is exchanged for data.
        intent.data?.let { uri ->
            careService?.let { careService ->
                if (viewModel.hasAuth(api) != null) {
                    viewModel.readPrefs(api)
                } else {
                    doAuthorization(uri, careService)
                }
                return
            }
            showMessageOKCancel("CareService not set properly") { dialogInterface, _ ->
                dialogInterface?.dismiss()
            }
            return
        }
        // A plain launch reads stored credentials; the success observer continues in
        // handleAuthRead.
        viewModel.readPrefs(api)
    }

    private fun handleAuthRead(auth: UnitedHealthcareAuth?) {
        api.trace(TAG, "handleAuthRead()")

        // With no stored credentials, sign-in has to happen in the browser first.
        if (auth == null) {
            authWithBrowser()
            return
        }
        showProgress("Loading UnitedHealthcare Record Data...", object : BaseActivity.CancelListener {
            override fun onProgressCancelled() {
                cancelProgress()
                HxServices.cancelAllRequests()
                api.trace(TAG, "caresource parsing cancelled by the user")
            }

        })
        // Loads data with the stored credentials; results arrive through the same load notifiers
        // as the redirect path.
        careService?.let {
            viewModel.getData(
                auth,
                it,
                api,
                progressListener
            )

            return
        }
        showMessageOKCancel("CareService not set properly") { dialogInterface, _ ->
            dialogInterface?.dismiss()
        }


    }

    private fun authWithBrowser() {
        api.trace(TAG, "auth is null")
        packageManager.setManifestAlias(this)
        val intent = CustomTabsIntent.Builder()
            .build()
        intent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        var uri: Uri? = null
        try {
            // Builds the sign-in URL from a client identifier and a space-separated list of
            // read-only patient scopes; a failure here or while opening the page shows the error
            // dialog.
            uri = HxServices.api.unitedHealthcareApi.createOauthIntentBuilder(
                "unhtrabcdfffhhhhqqqreeesrr",
                "patient/Condition.read" +
                        " patient/Coverage.read" +
                        " patient/Encounter.read" +
                        " patient/ExplanationOfBenefit.read" +
                        " patient/Immunization.read" +
                        " patient/MedicationDispense.read" +
                        " patient/MedicationRequest.read" +
                        " patient/MedicationDispense.read" +
                        " patient/Observation.read" +
                        " patient/Patient.read" +
                        " patient/Procedure.read"
            )
            api.trace(TAG, "launching Browser for auth")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                showBrowserLaunchError(e)
            }
        } catch (e: Exception) {
            showBrowserLaunchError(e)
        }
        // Set whether or not the page opened, so the next onResume finishes the activity unless a
        // redirect clears it first.
        customTabsLaunched = true
    }

    private fun showBrowserLaunchError(e: Exception) {
        api.trace(TAG, "browser launch failed: ${e.message}")
        // Confirming the dialog closes the activity.
        showMessageOKCancel("Unable to open the sign-in page") { _, _ ->
            finish()
        }
    }

    companion object {
        val TAG = "UnitedHealthCareRecords"
    }
}
