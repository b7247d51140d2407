/*
 * Binds BrowserSignInRecords to the VA Lighthouse API. Each hook forwards to VaViewModel or to the
 * VA API in HxServices, and the stored auth is kept under va_auth_info. The VaLighthouseListener
 * that both getData calls receive drives the progress dialog and can restart the sign-in. Its
 * denial and re-auth callbacks switch to the UI thread before touching the screen.
 */
package com.valdanix.ibb.refresh.authorize

import android.net.Uri

import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import com.valdanix.ibb.common.VaLighthouseListener

/**
 * VA Lighthouse import: signs in and downloads through VaViewModel, as BrowserSignInRecords says.
 */
class VaRecords : BrowserSignInRecords<VaAuthInfo, VaViewModel>(
    "VA", "va_auth_info", R.layout.va_records, VaViewModel::class.java
) {

    companion object {
        private const val TAG = "VaRecords"

        /**
         * The scopes the VA sign-in asks for, the same as VaAuthLauncher's.
         */
        private const val SCOPE = "openid profile email patient/Patient.read launch/patient patient/Condition.read patient/AllergyIntolerance.read patient/DiagnosticReport.read patient/Immunization.read patient/MedicationOrder.read patient/Medication.read patient/MedicationStatement.read patient/Observation.read patient/Procedure.read offline_access"
    }

    private val progressListener: VaLighthouseListener = object : VaLighthouseListener {
        override fun taskStarted() {
            api.trace(TAG, "task started")
        }

        // Calls this listener's own updateProgress, which forwards the text to the activity's.
        override fun showProgress() {
            updateProgress("Please wait...")
        }

        override fun updateProgress(progressMessage: String?) {
            progressMessage?.let { this@VaRecords.updateProgress(it) }
        }

        override fun cancelProgress() {
            // The activity's dialog method is named here, because a plain cancelProgress would
            // resolve to this listener's own.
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
                // Inside the listener this resolves to its no-argument cancelProgress, which
                // closes the dialog.
                cancelProgress()
                showMessageOKCancel(apiError?.message ?: "Access to the VA record was denied") { _, _ -> finish() }
            }
        }

        override fun launchVaAuth() {
            runOnUiThread {
                cancelProgress()
                // Uses the same key as authKey, so the stored auth is dropped before the browser
                // sign-in, just as after a 401 in the base class.
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "va_auth_info")
                authWithBrowser()
            }
        }
    }

    override fun observeViewModel() =
        viewModel.run { observe(loadDataSuccessNotifier, loadDataErrorNotifier, readPrefsSuccessNotifier, readPrefsErrorNotifier) }

    override fun readPrefs() = viewModel.readPrefs(api)

    override fun getData(careService: CareService, uri: Uri) = viewModel.getData(api, careService, uri, progressListener)

    override fun getData(careService: CareService, auth: VaAuthInfo) = viewModel.getData(auth, careService, api, progressListener)

    override fun setCareService(careService: CareService) {
        HxServices.api.vaApi.careService = careService
    }

    /**
     * Builds the sign-in URI with the literal state "va state" and the SCOPE list.
     */
    override fun authorizeUri(): Uri = HxServices.api.vaApi.createOauthIntentBuilder("va state", SCOPE)
}
