/*
 * Binds BrowserSignInRecords to Epic. Each abstract hook forwards to EpicViewModel or to the Epic
 * API in HxServices, and the stored auth is kept under epic_auth_info. Download progress reaches
 * the progress dialog through progressListener, which both getData paths receive.
 */
package com.valdanix.ibb.refresh.authorize

import android.net.Uri

import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.epic.EpicAuth
import com.valdanix.iBlueButton.R

/**
 * Epic (MyChart) import: signs in and downloads through EpicViewModel, as BrowserSignInRecords
 * says. Returns RESULT_OK to UpdateRecords when the records were stored.
 */
class EpicRecords : BrowserSignInRecords<EpicAuth, EpicViewModel>(
    "Epic", "epic_auth_info", R.layout.epic_records, EpicViewModel::class.java
) {

    companion object {
        val TAG = "EpicRecords"
    }

    /**
     * Each stage callback builds a line for the progress dialog from decodeEmr of the record key;
     * a null free-form message leaves the dialog unchanged.
     */
    private val progressListener: ProgressListener = object : ProgressListener {
        override fun complete(emrKey: Int) {
            updateProgress("${decodeEmr(emrKey)} medical record downloaded")
        }

        override fun downloadProgress(emrKey: Int, messageType: Int) {
            updateProgress("Downloading ${decodeEmr(emrKey)} medical record")
        }

        override fun parsingProgress(emrKey: Int, messageType: Int) {
            updateProgress("Decoding ${decodeEmr(emrKey)} medical record")
        }

        override fun transformProgress(emrKey: Int, messageType: Int) {
            updateProgress("Transforming records of the ${decodeEmr(emrKey)} medical record")
        }

        override fun progress(emrKey: Int, message: String?) {
            message?.let { updateProgress(it) }
        }
    }

    override fun observeViewModel() =
        viewModel.run { observe(loadDataSuccessNotifier, loadDataErrorNotifier, readPrefsSuccessNotifier, readPrefsErrorNotifier) }

    override fun readPrefs() = viewModel.readPrefs(api)

    override fun getData(careService: CareService, uri: Uri) = viewModel.getData(api, careService, uri, progressListener)

    /**
     * This overload takes its arguments in a different order from the uri one.
     */
    override fun getData(careService: CareService, auth: EpicAuth) = viewModel.getData(auth, careService, api, progressListener)

    override fun setCareService(careService: CareService) = HxServices.api.epicApi.setCareService(careService)

    /**
     * Builds the sign-in page URI with the literal state "epic state".
     */
    override fun authorizeUri(): Uri = HxServices.api.epicApi.createOauthIntent("epic state")
}
