package com.valdanix.ibb.refresh.authorize

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.common.VaLighthouseListener

import org.joda.time.DateTime

/**
 * VA Lighthouse import: reads the stored auth or signs in through the browser, whose redirect
 * comes back through the VaRecordsAlias to onNewIntent, then downloads through VaViewModel.
 */
class VaRecords : BaseActivity() {

    companion object {
        private const val TAG = "VaRecords"

        /**
         * The scopes the VA sign-in asks for, the same as VaAuthLauncher's.
         */
        private const val SCOPE = "openid profile email patient/Patient.read launch/patient patient/Condition.read patient/AllergyIntolerance.read patient/DiagnosticReport.read patient/Immunization.read patient/MedicationOrder.read patient/Medication.read patient/MedicationStatement.read patient/Observation.read patient/Procedure.read offline_access"
    }

    private var customTabsLaunched = false
    private var careService: CareService? = null

    private val progressListener: VaLighthouseListener = object : VaLighthouseListener {
        override fun taskStarted() {
            api.trace(TAG, "task started")
        }

        override fun showProgress() {
            updateProgress("Please wait...")
        }

        override fun updateProgress(progressMessage: String?) {
            progressMessage?.let { this@VaRecords.updateProgress(it) }
        }

        override fun cancelProgress() {
            cancelProgressDialog()
        }

        override fun onFailure(apiError: ApiError?) {
            api.trace(TAG, "onFailure ${apiError?.code} ${apiError?.message}")
        }

        override fun taskCancelled(apiError: ApiError?) {
            api.trace(TAG, "task cancelled ${apiError?.message}")
            cancelProgressDialog()
        }

        override fun cancelProgress(apiError: ApiError?) {
            cancelProgressDialog()
        }

        override fun onDataRetrieved() {
            api.trace(TAG, "data retrieved")
        }

        override fun onUserDeniedApp(apiError: ApiError?) {
            runOnUiThread {
                cancelProgress()
                showMessageOKCancel(apiError?.message ?: "Access to the VA record was denied") { _, _ -> finish() }
            }
        }

        override fun launchVaAuth() {
            runOnUiThread {
                cancelProgress()
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "va_auth_info")
                authWithBrowser()
            }
        }
    }

    private val viewModel: VaViewModel by lazy {
        ViewModelProviders.of(this).get(VaViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.va_records)

        viewModel.loadDataErrorNotifier.observe(this, loadDataErrorObserver)
        viewModel.loadDataSuccessNotifier.observe(this, loadDataObserver)
        viewModel.readPrefsErrorNotifier.observe(this, readPrefsErrorObserver)
        viewModel.readPrefsSuccessNotifier.observe(this, readPrefsSuccessObserver)
        lifecycle.addObserver(viewModel)

        intent?.let {
            if (it.hasExtra("care_service")) {
                careService = it.getParcelableExtra("care_service")
            }
        }
        savedInstanceState?.let {
            if (it.containsKey("care_service")) {
                careService = it.getParcelable("care_service")
            }
            customTabsLaunched = it.getBoolean("customTabsLaunched")
        }

        intent?.data?.let { uri ->
            handleRedirect(uri)
        } ?: run {
            viewModel.readPrefs(api)
        }
    }

    /**
     * The browser hands the redirect back here, because the activity is singleTop and the alias
     * points at it.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        customTabsLaunched = false
        api.trace(TAG, "onNewIntent()")
        intent?.data?.let { uri ->
            handleRedirect(uri)
        } ?: run {
            viewModel.readPrefs(api)
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the browser without a redirect means the user left the sign-in.
        if (customTabsLaunched) finish()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        cancelProgress()
        super.onDestroy()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        careService?.let {
            savedInstanceState.putParcelable("care_service", it)
        }
        savedInstanceState.putBoolean("customTabsLaunched", customTabsLaunched)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        careService = savedInstanceState.getParcelable<CareService>("care_service")?.also {
            api.trace(TAG, "onRestoreInstanceState() setting care service in HxServices")
            HxServices.api.vaApi.careService = it
        }
    }

    private fun handleRedirect(uri: Uri) {
        careService?.let {
            api.trace(TAG, "doAuthorization()")
            showProgress("Loading VA Health Record Data...", cancelListener)
            viewModel.getData(api, it, uri, progressListener)
        } ?: run {
            showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
        }
    }

    private val cancelListener = object : BaseActivity.CancelListener {
        override fun onProgressCancelled() {
            cancelProgress()
            api.trace(TAG, "VA download cancelled by the user")
            HxServices.cancelAllRequests()
        }
    }

    private val loadDataObserver = Observer<CareService> {
        cancelProgress()
        api.sharedPreferencesUtils.addLastUpdatedDate(it.id, DateTime.now().millis)
        finish()
    }

    private val loadDataErrorObserver = Observer<HxException> { hxException ->
        api.trace(TAG, "loadDataErrorObserver() status=${hxException.statusCode}")
        cancelProgress()
        if (hxException.statusCode == 401 || hxException.statusCode == 403) {
            api.trace(TAG, "Removing auth, due to ${hxException.statusCode}")
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "va_auth_info")
            authWithBrowser()
        } else {
            showMessageOKCancel(hxException.message ?: "VA download failed") { _, _ -> finish() }
        }
    }

    private val readPrefsSuccessObserver = Observer<VaAuthInfo?> { auth ->
        if (auth == null) {
            authWithBrowser()
        } else {
            careService?.let {
                showProgress("Loading VA Health Record Data...", cancelListener)
                viewModel.getData(auth, it, api, progressListener)
            } ?: run {
                showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
            }
        }
    }

    private val readPrefsErrorObserver = Observer<HxException> { hxException ->
        api.trace(TAG, "readPrefsErrorObserver() status=${hxException.statusCode}")
        if (hxException.statusCode == 401 || hxException.statusCode == 403) {
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "va_auth_info")
            authWithBrowser()
        } else {
            showMessageOKCancel(hxException.message ?: "VA sign-in failed") { _, _ -> finish() }
        }
    }

    /**
     * Enables only the VA alias, so the redirect reaches this activity, then opens the sign-in
     * page in the browser.
     */
    private fun authWithBrowser() {
        api.trace(TAG, "launching Browser for auth")
        packageManager.setManifestAlias(this)
        val uri = HxServices.api.vaApi.createOauthIntentBuilder("va state", SCOPE)
        Log.d(TAG, "authorize uri=$uri")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        customTabsLaunched = true
    }
}
