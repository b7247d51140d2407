/*
 * Runs a two-way sign-in for a records import. On a fresh start the screen either handles a
 * redirect carried in its launching intent or asks the view model for the stored auth. A missing
 * auth, or a 401 or 403 from reading or downloading, leads to the provider's sign-in page in the
 * browser, and for a 401 or 403 the stored auth is cleared first. The browser's redirect arrives
 * in onNewIntent and goes through handleRedirect to getData, and the outcome comes back through
 * LiveData observers registered in onCreate. careService and customTabsLaunched are saved in the
 * instance Bundle so they survive recreation.
 */
package com.valdanix.ibb.refresh.authorize

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.ibb.common.BaseActivity

import org.joda.time.DateTime

/**
 * The import screens of EpicRecords and VaRecords: each reads the stored auth [A] or signs in
 * through the browser, whose redirect comes back through the screen's activity-alias to
 * onNewIntent, then downloads through its view model [V]. Returns RESULT_OK when the records
 * were stored.
 *
 * [provider] names the provider in the texts shown; the auth is stored under [authKey].
 */
abstract class BrowserSignInRecords<A, V>(
    private val provider: String,
    private val authKey: String,
    private val layout: Int,
    private val viewModelClass: Class<V>
) : BaseActivity() where V : ViewModel, V : LifecycleObserver {

    /**
     * ViewModelProviders scopes it to this activity, so the same instance and its LiveData survive
     * a configuration change; being lazy, it is first created when observeViewModel runs in
     * onCreate.
     */
    protected val viewModel: V by lazy {
        ViewModelProviders.of(this).get(viewModelClass)
    }

    private val tag = javaClass.simpleName
    /**
     * Set when the browser is opened and cleared by onNewIntent; while it is still set, onResume
     * finishes the screen.
     */
    private var customTabsLaunched = false
    /**
     * Both download paths need it; without it they show an error instead of downloading.
     */
    private var careService: CareService? = null

    /** Observes the view model through [observe]. */
    protected abstract fun observeViewModel()

    protected abstract fun readPrefs()

    /** Gets the auth for the sign-in's redirect, then downloads. */
    protected abstract fun getData(careService: CareService, uri: Uri)

    protected abstract fun getData(careService: CareService, auth: A)

    protected abstract fun setCareService(careService: CareService)

    /** The provider's sign-in page. */
    protected abstract fun authorizeUri(): Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ViewDataBinding>(this, layout)
        // The observers are registered before readPrefs or handleRedirect starts work below, so
        // the results reach them.
        observeViewModel()

        intent?.let {
            if (it.hasExtra("care_service")) {
                careService = it.getParcelableExtra("care_service")
            }
        }
        // Saved state is read after the intent, so on recreation its care service replaces the
        // intent's.
        savedInstanceState?.let {
            if (it.containsKey("care_service")) {
                careService = it.getParcelable("care_service")
            }
            customTabsLaunched = it.getBoolean("customTabsLaunched")
        }

        // After recreation no work is started again; LiveData redelivers the view model's latest
        // value to the observers just registered.
        if (savedInstanceState == null) {
            // An intent that carries data is treated as the sign-in redirect; without data, the
            // stored auth is looked up.
            intent?.data?.let { uri ->
                handleRedirect(uri)
            } ?: run {
                readPrefs()
            }
        }
    }

    /**
     * The browser hands the redirect back here, because the activity is singleTop and the alias
     * points at it.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Cleared before onResume, which follows this call. For example, the browser opens and the
        // flag is true; a redirect arrives, the flag becomes false and the download starts; if the
        // user backs out of the browser instead, onResume still sees true and finishes.
        customTabsLaunched = false
        api.trace(tag, "onNewIntent()")
        intent?.data?.let { uri ->
            handleRedirect(uri)
        } ?: run {
            readPrefs()
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the browser without a redirect means the user left the sign-in.
        if (customTabsLaunched) finish()
    }

    override fun onPause() {
        super.onPause()
        // Turns off the transition animation when the screen pauses, as it does on the way to the
        // browser.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // Closes any open progress dialog before the window is torn down.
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
        // Restoring also hands the care service to the provider's API through setCareService,
        // while onCreate only stores it in the field.
        careService = savedInstanceState.getParcelable<CareService>("care_service")?.also {
            api.trace(tag, "onRestoreInstanceState() setting care service in HxServices")
            setCareService(it)
        }
    }

    /** Observes the view model's notifiers for as long as this screen lives. */
    protected fun observe(loaded: LiveData<*>, loadError: LiveData<HxException>,
                          prefsRead: LiveData<out A?>, prefsError: LiveData<HxException>) {
        // Each observer is bound to this activity's lifecycle, so it is removed when the screen is
        // destroyed.
        loadError.observe(this, loadDataErrorObserver)
        loaded.observe(this, loadDataObserver)
        prefsError.observe(this, readPrefsErrorObserver)
        prefsRead.observe(this, readPrefsSuccessObserver)
        // Lets the view model, a LifecycleObserver, receive this screen's lifecycle events.
        lifecycle.addObserver(viewModel)
    }

    private fun handleRedirect(uri: Uri) {
        // Without a care service the message's OK only dismisses the dialog, and the screen stays
        // open.
        careService?.let {
            api.trace(tag, "doAuthorization()")
            showProgress("Loading $provider Health Record Data...", cancelListener)
            getData(it, uri)
        } ?: run {
            showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
        }
    }

    /**
     * The user's cancel closes the dialog and also calls HxServices.cancelAllRequests; the screen
     * itself stays open.
     */
    private val cancelListener = object : BaseActivity.CancelListener {
        override fun onProgressCancelled() {
            cancelProgress()
            api.trace(tag, "$provider download cancelled by the user")
            HxServices.cancelAllRequests()
        }
    }

    private val loadDataObserver = Observer<Any?> {
        cancelProgress()
        careService?.let {
            // The time is stored per care service id in epoch milliseconds; RESULT_OK is set even
            // when no care service is known.
            api.sharedPreferencesUtils.addLastUpdatedDate(it.id, DateTime.now().millis)
        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    private val loadDataErrorObserver = Observer<HxException> { hxException ->
        api.trace(tag, "loadDataErrorObserver() status=${hxException.statusCode}")
        cancelProgress()
        // A 401 or 403 drops the stored auth under authKey for the current user and restarts the
        // browser sign-in; any other error finishes the screen once its dialog is answered.
        if (hxException.statusCode == 401 || hxException.statusCode == 403) {
            api.trace(tag, "Removing auth, due to ${hxException.statusCode}")
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid, authKey)
            authWithBrowser()
        } else {
            showMessageOKCancel(hxException.message ?: "$provider download failed") { _, _ -> finish() }
        }
    }

    private val readPrefsSuccessObserver = Observer<A?> { auth ->
        if (auth == null) {
            // With no stored auth the user has to sign in through the browser.
            authWithBrowser()
        } else {
            careService?.let {
                showProgress("Loading $provider Health Record Data...", cancelListener)
                getData(it, auth)
            } ?: run {
                showMessageOKCancel("CareService not set properly") { dialog, _ -> dialog?.dismiss() }
            }
        }
    }

    private val readPrefsErrorObserver = Observer<HxException> { hxException ->
        api.trace(tag, "readPrefsErrorObserver() status=${hxException.statusCode}")
        // Handled like a download error but with no progress dialog to close, since none is shown
        // while the prefs are read.
        if (hxException.statusCode == 401 || hxException.statusCode == 403) {
            api.sharedPreferencesUtilsKeys.removeAuth(api.userid, authKey)
            authWithBrowser()
        } else {
            showMessageOKCancel(hxException.message ?: "$provider sign-in failed") { _, _ -> finish() }
        }
    }

    /**
     * Enables only this screen's alias, so the redirect reaches it, then opens the sign-in page in
     * the browser.
     */
    protected fun authWithBrowser() {
        api.trace(tag, "launching Browser for auth")
        packageManager.setManifestAlias(this)
        val uri = authorizeUri()
        Log.d(tag, "authorize uri=$uri")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        // Set after startActivity; if the screen resumes without onNewIntent clearing it, onResume
        // treats the sign-in as abandoned.
        customTabsLaunched = true
    }
}
