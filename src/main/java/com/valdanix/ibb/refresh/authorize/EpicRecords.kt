package com.valdanix.ibb.refresh.authorize

import android.app.Activity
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
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.epic.EpicAuth
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity

import org.joda.time.DateTime

/**
 * Epic (MyChart) import: reads the stored auth or signs in through the browser, whose redirect
 * comes back through the EpicRecordsAlias to onNewIntent, then downloads through EpicViewModel.
 * Returns RESULT_OK to UpdateRecords when the records were stored.
 */
class EpicRecords : BaseActivity() {

    companion object {
        val TAG = "EpicRecords"
    }

    private var customTabsLaunched = false
    private var careService: CareService? = null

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
            updateProgress("Transforming to iBlueButton Format ${decodeEmr(emrKey)} medical record")
        }

        override fun progress(emrKey: Int, message: String?) {
            message?.let { updateProgress(it) }
        }
    }

    private val viewModel: EpicViewModel by lazy {
        ViewModelProviders.of(this).get(EpicViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.epic_records)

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
            HxServices.api.epicApi.setCareService(it)
        }
    }

    private fun handleRedirect(uri: Uri) {
        careService?.let {
            api.trace(TAG, "doAuthorization()")
            showProgress("Loading Epic Health Record Data...", cancelListener)
            viewModel.getData(api, it, uri, progressListener)
        } ?: run {
            showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
        }
    }

    private val cancelListener = object : BaseActivity.CancelListener {
        override fun onProgressCancelled() {
            cancelProgress()
            api.trace(TAG, "epic download cancelled by the user")
            HxServices.cancelAllRequests()
        }
    }

    private val loadDataObserver = Observer<Boolean> {
        cancelProgress()
        careService?.let {
            api.sharedPreferencesUtils.addLastUpdatedDate(it.id, DateTime.now().millis)
        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    private val loadDataErrorObserver = Observer<HxException> { hxException ->
        api.trace(TAG, "loadDataErrorObserver() status=${hxException.statusCode}")
        cancelProgress()
        if (hxException.statusCode == 401 || hxException.statusCode == 403) {
            api.trace(TAG, "Removing auth, due to ${hxException.statusCode}")
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "epic_auth_info")
            authWithBrowser()
        } else {
            showMessageOKCancel(hxException.message ?: "Epic download failed") { _, _ -> finish() }
        }
    }

    private val readPrefsSuccessObserver = Observer<EpicAuth?> { auth ->
        if (auth == null) {
            authWithBrowser()
        } else {
            careService?.let {
                showProgress("Loading Epic Health Record Data...", cancelListener)
                viewModel.getData(auth, it, api, progressListener)
            } ?: run {
                showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
            }
        }
    }

    private val readPrefsErrorObserver = Observer<HxException> { hxException ->
        api.trace(TAG, "readPrefsErrorObserver() status=${hxException.statusCode}")
        if (hxException.statusCode == 401 || hxException.statusCode == 403) {
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "epic_auth_info")
            authWithBrowser()
        } else {
            showMessageOKCancel(hxException.message ?: "Epic sign-in failed") { _, _ -> finish() }
        }
    }

    /**
     * Enables only the Epic alias, so the redirect reaches this activity, then opens the sign-in
     * page in the browser.
     */
    private fun authWithBrowser() {
        api.trace(TAG, "launching Browser for auth")
        packageManager.setManifestAlias(this)
        val uri = HxServices.api.epicApi.createOauthIntent("epic state")
        Log.d(TAG, "authorize uri=$uri")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        customTabsLaunched = true
    }
}
