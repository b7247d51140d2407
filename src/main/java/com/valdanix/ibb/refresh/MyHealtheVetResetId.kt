/*
 * Shows a sign-in form whose username and password fields are prefilled from intent extras.
 * Tapping the record row saves the trimmed values to encrypted settings through DataStore and then
 * launches MyHealtheVet for a result. When that activity returns RESULT_OK,
 * BuildConfig.USE_VA_LIGHTHOUSE decides the next step: either a stored encrypted file is decrypted
 * and opened in TricareVaWebView, or MyHealtheVetAsyncTask runs behind a progress dialog. Pressing
 * back also saves the credentials when both are non-empty. Because setupClickHandlers is what
 * assigns getMyRecordsContainer, onCreate must call it before reading that field.
 */
package com.valdanix.ibb.refresh

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner

import com.valdanix.iBlueButton.BuildConfig
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.myhealthevet.MyHealtheVetAsyncTask
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.my_records.DecryptAsyncTask
import com.valdanix.ibb.web.MyHealtheVet
import com.valdanix.ibb.web_views.TricareVaWebView

import java.io.File

class MyHealtheVetResetId : BaseActivity(), LifecycleOwner {
    private lateinit var api: Api
    /**
     * Read from the "userid" extra; it keys the settings saved from the record row and is
     * forwarded to MyHealtheVet.
     */
    private var userid: String? = null

    private var vaUsernameEt: EditText? = null
    private var vaPasswordEt: EditText? = null
    private var showPasswordCb: AppCompatCheckBox? = null
    /**
     * Assigned in setupClickHandlers rather than in onCreate, so it stays null until that method
     * has run.
     */
    private var getMyRecordsContainer : ViewGroup? = null
    private var downloadContainer: ViewGroup? = null
    private var createEditContainer: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userid = intent.getStringExtra("userid")
        val username = intent.getStringExtra("key_va_username")
        val password = intent.getStringExtra("key_va_password")

        // The application object must be a TheApplication, or this cast throws.
        api = (application as TheApplication).api

        // The content view has to be set before the findViewById calls below, because until then
        // they find nothing.
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.my_healthe_vet_reset_id)
        vaUsernameEt = findViewById(R.id.va_username)
        vaPasswordEt = findViewById(R.id.va_password)
        showPasswordCb = findViewById(R.id.show_password_cb)

        if (username != null) {
            vaUsernameEt?.setText(username)
        }

        if (password != null) {
            vaPasswordEt?.setText(password)
        }

        // Initialize profile header for the user
        updateProfileHeader(
            userid,
            R.dimen.summary_profile_image_outer_circle_size,
            R.dimen.summary_profile_image_size
        )
        setupClickHandlers()

        // The !! depends on setupClickHandlers having run just above. Trimmed length decides the
        // outcome: "ab " trims to 2 and leaves the row unclickable, while "abc" makes it
        // clickable.
        if (username != null && username.trim().length > 2) {
            getMyRecordsContainer!!.isClickable = true
        }
        else {
            getMyRecordsContainer!!.isClickable = false
        }

        setupTextWatchers()

        // Registered with this activity as the lifecycle owner, so the callback is tied to its
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun setupClickHandlers() {
        // Checked shows the password as plain text; unchecked masks it again.
        showPasswordCb!!.setOnClickListener { v: View? ->
            if ((v as AppCompatCheckBox).isChecked) {
                vaPasswordEt!!.inputType = InputType.TYPE_CLASS_TEXT
                vaPasswordEt!!.inputType = InputType.TYPE_CLASS_TEXT
            } else {
                vaPasswordEt!!.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // Moves the cursor to the end of the current text after the input type is switched
                // back to masked.
                vaPasswordEt!!.setSelection(vaPasswordEt!!.text.length)
            }
        }

        getMyRecordsContainer = findViewById<ViewGroup?>(R.id.get_record_container)
        getMyRecordsContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Existing settings are loaded first so that other keys survive; a missing file
                // starts an empty map. The credentials are saved before the launch, so they
                // persist whatever the result turns out to be.
                val settings = DataStore.loadSettingsFile(api.aesEncrypter, this@MyHealtheVetResetId, userid, HMContext.VA_ST) ?: hashMapOf()
                settings[HMContext.USERNAME] = vaUsernameEt!!.text.toString().trim()
                settings[HMContext.PASSWORD] = vaPasswordEt!!.text.toString().trim()
                DataStore.saveSettings(api.aesEncrypter, userid, this@MyHealtheVetResetId, settings, HMContext.VA_ST)
                val myIntent = Intent(this@MyHealtheVetResetId, MyHealtheVet::class.java)
                myIntent.putExtra("userid", userid)
                myIntent.putExtra("key_va_username", vaUsernameEt!!.text.toString().trim())
                myIntent.putExtra("key_va_password", vaPasswordEt!!.text.toString().trim())
                // The outcome is handled by downloadFileActivityForResult.
                downloadFileActivityForResult.launch(myIntent)
            }
        })

        createEditContainer = findViewById<ViewGroup?>(R.id.create_edit_container)
        createEditContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                utils.launchBrowser(this@MyHealtheVetResetId,"https://www.myhealth.va.gov/mhv-portal-web/user-registration")
            }
        })

        // Wired only when the row exists. The IME Done action routes through the same click path
        // as tapping the row.
        getMyRecordsContainer?.let {
            vaPasswordEt!!.setOnEditorActionListener(object :TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId :Int, event :KeyEvent?) :Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE ) {
                        it.performClick()

                        // Returning true consumes Done; any other action returns false and keeps
                        // its default handling.
                        return  true
                    }

                    return  false
                }

            })

        }
    }

    override fun onResume() {
        super.onResume()
        // The toolbar is set up again on every resume, not only once in onCreate.
        setupActionBar()
    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setTitle(R.string.myheathe_vet_reset_id_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes the activity, and the event is still passed on to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Both watchers apply the same test, so the order in which the fields are typed does not
     * matter: the row is enabled once each trimmed field is longer than 2 characters.
     */
    private fun setupTextWatchers() {
        vaPasswordEt!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (vaPasswordEt!!.text.toString().trim().length > 2 && vaUsernameEt!!.text.toString().trim().length > 2) {
                    getMyRecordsContainer!!.isEnabled = true
                    getMyRecordsContainer!!.isClickable = true
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })

        vaUsernameEt!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (vaUsernameEt!!.text.toString().trim().length > 2 && vaPasswordEt!!.text.toString().trim().length > 2) {
                    getMyRecordsContainer!!.isEnabled = true
                    getMyRecordsContainer!!.isClickable = true
                }
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })
    }

    /**
     * Credentials are saved only when both trimmed values are non-empty, keyed by api.userid. The
     * activity finishes in either case.
     */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val userName = (findViewById<View>(R.id.va_username) as EditText).text.toString().trim()
            val password = (findViewById<View>(R.id.va_password) as EditText).text.toString().trim()
            if (userName.trim().isNotEmpty() && password.trim().isNotEmpty()) {
                val settings = DataStore.loadSettings(api.aesEncrypter, this@MyHealtheVetResetId, api.userid, HMContext.VA_ST) ?: hashMapOf()
                settings[HMContext.USERNAME] = userName.toString()
                settings[HMContext.PASSWORD] = password.toString()
                DataStore.saveSettings(
                    api.aesEncrypter,
                    api.userid,
                    this@MyHealtheVetResetId,
                    settings,
                    HMContext.VA_ST
                )
                finish()
            } else {
                finish()
            }
        }
    }

    //****************************************DownloadFileForResult *********************************************
    val downloadFileActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // RESULT_OK from MyHealtheVet.
                @Suppress("UNUSED_VARIABLE") val data = result.data
                Log.d(TAG, "success")
                // The build flag chooses between showing the record directly and parsing it with
                // MyHealtheVetAsyncTask.
                if (BuildConfig.USE_VA_LIGHTHOUSE) {
                    // The path is built as api.filesDir/<api.userid>/my_records/va_original.enc.
                    // finish() follows immediately, because launchWebView only starts the
                    // asynchronous decryption.
                    val encryptedFile =
                        File(api.filesDir, api.userid + "/my_records/va_original.enc")
                    launchWebView(encryptedFile)
                    finish()
                } else {
                    // Cancelling the dialog only calls cancelProgress.
                    showProgress("Parsing download...", object : BaseActivity.CancelListener {
                        override fun onProgressCancelled() {
                            cancelProgress()
                        }
                    })
                    MyHealtheVetAsyncTask(api.aesEncrypter, object :
                        MyHealtheVetAsyncTask.Listener {
                        // Success and failure are handled the same way: the progress dialog is
                        // dismissed and the screen closes.
                        override fun onSuccess() {
                            cancelProgress()
                            finish()
                        }

                        override fun onFailure(apiError: ApiError) {
                            cancelProgress()
                            finish()
                        }
                    },api, cancelled ).execute()
                }
            } else if (result.resultCode == 200) {
                // Result code 200 dismisses any progress and closes the screen.
                cancelProgress()
                finish()
                Log.d(TAG, "error=" + intent!!.getStringExtra("key_exception_message"))
            }
        }

    /**
     * Decrypts encryptedFile in the background, then opens the decrypted path in TricareVaWebView
     * titled "Record Summary".
     */
    private fun launchWebView(encryptedFile: File) {
        DecryptAsyncTask(api, encryptedFile, object : DecryptAsyncTask.Listener{
            override fun onDecrypted(path: String) {
                val intent :Intent = Intent(this@MyHealtheVetResetId, TricareVaWebView::class.java)
                intent.putExtra(HMContext.PORTAL_RESOURCE_URL, path)
                intent.putExtra(HMContext.PORTAL_RESOURCE_TITLE, "Record Summary")
                // Brings an existing instance of the web view to the front instead of stacking a
                // new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                startActivity(intent)
                // Dismisses any progress dialog once the viewer has been started.
                cancelProgress()
            }
        }
        ).execute()
    }

    companion object {
        private val TAG = "MyHealtheVetResetId"

        /**
         * Always false; this constant is the flag handed to MyHealtheVetAsyncTask.
         */
        private val cancelled = false

        val RESULT_DOWNLOAD_FILE = 20
        val RESULT_FAILED = 21
    }
}
