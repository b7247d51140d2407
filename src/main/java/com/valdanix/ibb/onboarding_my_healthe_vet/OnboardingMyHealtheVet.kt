/*
 * Collects a username and password on an onboarding screen, saves them through DataStore and
 * passes them to the MyHealtheVet activity for a download. The download control starts disabled,
 * and the two text watchers enable it once both trimmed fields are longer than two characters.
 * Tapping that control first fetches a web status. Only a 200 response whose parsed status does
 * not report va.available as false goes on to save the settings and launch the download activity
 * through downloadFileForResult. When that activity returns RESULT_OK, MyHealtheVetAsyncTask runs,
 * and on success the screen moves to OnboardingTricare or Summary, chosen by
 * BuildConfig.USE_TRICARE.
 */
package com.valdanix.ibb.onboarding_my_healthe_vet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import com.google.gson.reflect.TypeToken
import com.valdanix.iBlueButton.BuildConfig
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.WebStatus
import com.valdanix.ibb.api.myhealthevet.MyHealtheVetAsyncTask
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.onboarding_tricare.OnboardingTricare
import com.valdanix.ibb.summary.Summary
import com.valdanix.ibb.web.MyHealtheVet

/**
 * The view fields are assigned in onCreate by findViewById, so the !! uses below rely on onCreate
 * having run and on the layout containing those ids.
 */
class OnboardingMyHealtheVet : BaseActivity(), OnboardingMyHealtheVetContract.View, LifecycleOwner {

    var vaUsernameEt: EditText? = null
    var vaPasswordEt: EditText? = null
    private var showPasswordCb: AppCompatCheckBox? = null
    private var downloadContainer: ViewGroup? = null

    private lateinit var api: Api
    /**
     * Taken from the launching intent's "userid" extra and forwarded to every screen this activity
     * starts; it is null if that extra was absent.
     */
    internal var userid: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userid = intent.getStringExtra("userid")
        api = (application as TheApplication).api
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.onboarding_my_healthe_vet)

        showPasswordCb = findViewById(R.id.show_password_cb)
        vaUsernameEt = findViewById(R.id.va_username)
        vaPasswordEt = findViewById(R.id.va_password)
        downloadContainer = findViewById(R.id.download_container)
        // Only the text watchers set this back to true, so once enabled it stays enabled even if a
        // field is later shortened.
        downloadContainer?.isEnabled = false

        setupTextWatchers()

        updateProfileHeader(userid, R.dimen.profile_image_outer_circle_size, R.dimen.profile_image_size)

        setupClickListeners()
        // Being offline only triggers a warning; the screen itself stays usable.
        if (! api.getNetworkUtils().isOnline()) {
            showMessage(getString(R.string.alert), getString(R.string.offline_message))
        }
    }

    private fun setupClickListeners() {
        showPasswordCb!!.setOnClickListener { v ->
            if ((v as AppCompatCheckBox).isChecked) {
                vaPasswordEt!!.inputType = InputType.TYPE_CLASS_TEXT
                vaPasswordEt!!.inputType = InputType.TYPE_CLASS_TEXT
            } else {
                vaPasswordEt!!.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                vaPasswordEt!!.setSelection(vaPasswordEt!!.text.length)
            }
        }

        findViewById<View>(R.id.download_container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@OnboardingMyHealtheVet.showProgress("Checking if VA Web site is on-line")
                api.getWebStatusAsync(object : Api.SimpleHttpListener {
                    override fun onSuccess(response: Pair<Int?, String?>) {
                        cancelProgress()
                        // A missing status code or any code other than 200 stops here, before any
                        // credentials are stored.
                        if (response.first == null || response.first != 200) {
                            showMessage(getString(R.string.alert), "Something went wrong.  Please try again.")
                            return
                        }
                        // The anonymous TypeToken subclass captures WebStatus as a reflective Type
                        // for Gson.
                        val webStatusType = object : TypeToken<WebStatus>() {

                        }.type

                        webStatus = api.getGson().fromJson(response.second, webStatusType)
                        // A null parse result falls through and counts as available; only an
                        // explicit false blocks the download and shows the message returned with
                        // the status.
                        if (webStatus != null && webStatus!!.va.available == false) {
                            showMessage(getString(R.string.alert), webStatus!!.va.message)
                            return
                        }

                        showProgress()

                        // Trimming with it <= ' ' strips spaces and control characters at both
                        // ends, so "  bob\t" becomes "bob".
                        val username = vaUsernameEt!!.text.toString().trim { it <= ' ' }
                        val password = vaPasswordEt!!.text.toString().trim { it <= ' ' }

                        val settings = HashMap<String, String>()
                        settings[HMContext.USERNAME] = username
                        settings[HMContext.PASSWORD] = password
                        // The settings are keyed by api.getUserid() and stored under
                        // HMContext.VA_ST before the download activity starts.
                        DataStore.saveSettings(api.getAesEncrypter(), api.getUserid(), this@OnboardingMyHealtheVet, settings, HMContext.VA_ST)

                        Log.d(TAG, "onClick: Download My HealtheVet clicked")
                        val intent = Intent(this@OnboardingMyHealtheVet, MyHealtheVet::class.java)
                        intent.putExtra("userid", userid)
                        intent.putExtra("key_va_username", vaUsernameEt!!.text.toString().trim { it <= ' ' })
                        intent.putExtra("key_va_password", vaPasswordEt!!.text.toString().trim { it <= ' ' })
                        // The result is handled in downloadFileForResult, which is also where the
                        // progress shown above is cancelled.
                        downloadFileForResult.launch(intent)
                    }

                    override fun onFailure(apiError: ApiError) {
                        // A transport failure reports the error code and message from ApiError and
                        // leaves the stored settings untouched.
                        showMessage("Error code = " + apiError.code, "Error message = " + apiError.message)
                        cancelProgress()
                    }
                })

            }
        })

        // Skips the download and takes the same next step that follows a successful download.
        findViewById<View>(R.id.not_now_container).setOnClickListener {
            if (BuildConfig.USE_TRICARE) {
                gotoTricare()
            } else {
                gotoSummary()
            }
        }

        // Registration needs connectivity; when offline, a dialog is shown instead of the browser.
        findViewById<View>(R.id.create_edit_account_container).setOnClickListener { v ->
            if (!api.getNetworkUtils().isOnline()) {
                showOKDialog(resources.getString(R.string.offline_message))
                return@setOnClickListener
            }


            utils.launchBrowser(this@OnboardingMyHealtheVet, "https://www.myhealth.va.gov/mhv-portal-web/web/myhealthevet/user-registration")
        }
    }

    internal fun gotoSummary() {
        val intent = Intent(this, Summary::class.java)
        intent.putExtra("userid", userid)
        intent.putExtra("from_onboarding", true)
        // CLEAR_TASK combined with NEW_TASK makes Summary the root of a fresh task, so back does
        // not return to the onboarding screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Unlike gotoSummary, this keeps the current task, so back from OnboardingTricare returns
     * here.
     */
    internal fun gotoTricare() {
        Log.d(TAG, "onClick: Not now clicked")
        val intent = Intent(this, OnboardingTricare::class.java)
        intent.putExtra("userid", userid)
        startActivity(intent)
    }

    private fun setupTextWatchers() {

        vaPasswordEt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // Both watchers apply the same rule: each trimmed field needs at least three
            // characters. For example, user "abc" with password "ab" leaves the control disabled,
            // and typing a third password character enables it.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val password = vaPasswordEt!!.text.toString().trim { it <= ' ' }

                if (password.length <= 2) return

                val userName = vaUsernameEt!!.text.toString().trim { it <= ' ' }

                if (userName.length <= 2) return

                downloadContainer!!.isEnabled = true
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        vaUsernameEt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val userName = vaUsernameEt!!.text.toString().trim { it <= ' ' }

                if (userName.length <= 2) return

                val password = vaPasswordEt!!.text.toString().trim { it <= ' ' }

                if (password.length <= 2) return

                downloadContainer!!.isEnabled = true
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

    }


    /**
     * The toolbar's up arrow simply finishes this activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()

        // Refreshing the header and toolbar on every resume keeps them current after returning
        // from the download or browser screens.
        onResumeSetNamePicture(api.getUserid())
        setupActionBar()
    }

    private fun setupActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setTitle(R.string.my_healthe_vet_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * Registering in a property initializer happens during construction, before the activity is
     * started, which registerForActivityResult requires.
     */
    val downloadFileForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data
            Log.d(TAG, "success")

            // On failure the activity only finishes, with no navigation; progress is cancelled
            // only in the success branch.
            MyHealtheVetAsyncTask(api.getAesEncrypter(), object : MyHealtheVetAsyncTask.Listener {

                override fun onSuccess() {
                    cancelProgress()
                    if (BuildConfig.USE_TRICARE) {
                        gotoTricare()
                    } else {
                        gotoSummary()
                    }
                }

                override fun onFailure(apiError: ApiError) {
                    finish()
                }
            }, api, cancelled).execute()
        } else {
            cancelProgress()
            Log.d(TAG, "error=" + intent?.getStringExtra("key_exception_message"))
        }
    }

    /**
     * Holds the last parsed web status and is assigned only inside the download click handler.
     */
    var webStatus: WebStatus? = null

    companion object {
        internal const val TAG = "OnboardingSplash"

        val RESULT_DOWNLOAD_FILE = 20
        val RESULT_FAILED = 21

        /**
         * Passed to MyHealtheVetAsyncTask on every run; its value is always false.
         */
        private val cancelled = false
    }

}
