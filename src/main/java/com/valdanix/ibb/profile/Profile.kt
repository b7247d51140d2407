/*
 * Creates a new profile from a typed name. onCreate looks up the views, wires the handlers and may
 * prefill the field from the "userid" intent extra. Tapping the continue container or pressing the
 * keyboard's Done action validates the trimmed name; when it passes, the profile's directories are
 * prepared and the name goes to the presenter. The presenter's answers arrive through the callback
 * overrides, and onProfileCreated closes the screen with RESULT_OK. errorTv is shared by
 * validation and the text watcher: validation shows it and any edit hides it.
 */
package com.valdanix.ibb.profile

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.summary.DecryptionViewModel
import java.io.File

class Profile : BaseProfile() {

    private var profileEt: EditText? = null
    private var viewModel: DecryptionViewModel? = null
    private var continueContainer: ViewGroup? = null
    private var errorTv: TextView? = null
    private var userid: String? = null

    override fun createTemporaryCameraFile(): File {
        return presenter.createTempCameraFile()
    }

    override fun setView() {
        DataBindingUtil.setContentView<com.valdanix.iBlueButton.databinding.ProfileDetailsBinding>(this,
            R.layout.profile_details)
    }

    override fun setCameraImageChanged() {
        presenter.setCameraImageChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These casts need the layout to be set already, because a view that cannot be found makes
        // the cast throw.
        profileEt = findViewById<View>(R.id.profile_et) as EditText
        continueContainer = findViewById<View>(R.id.continue_container) as ViewGroup
        errorTv = findViewById<View>(R.id.profile_error_tv) as TextView
        viewModel = DecryptionViewModel()

        setupClickHandlers()
        userid = intent.getStringExtra("userid")

        // The handlers are attached before this prefill, so this setText fires the watcher, which
        // only hides errorTv.
        if (userid != null)
            findViewById<EditText>(R.id.profile_et).setText(userid);
    }

    private fun setupClickHandlers() {
        continueContainer!!.setOnClickListener { v ->
            profileEt = findViewById<View>(R.id.profile_et) as EditText?
            if (profileEt != null) {
                // Trims every char up to and including space at both ends. So "  ab " becomes
                // "ab", whose length of 2 shows the too-short message.
                var etString = profileEt!!.text.toString().trim { it <= ' ' }
                if (etString.length < 3) {
                    if (errorTv != null) {
                        errorTv!!.visibility = View.VISIBLE
                        errorTv!!.text = resources.getString(R.string.profile_less_than_3)
                    }
                } else {
                    // The existence check and the directory setup use the sanitized id, but
                    // saveProfile below receives the trimmed text before sanitizing.
                    val sanitizedId = sanitizeUserid(etString)
                    if (profileExists(filesDir, sanitizedId)) {
                        if (errorTv != null) {
                            errorTv!!.visibility = View.VISIBLE
                            errorTv!!.text =
                                resources.getString(R.string.profile_already_exists)
                        }
                    } else {
                        utils!!.checkForFileDirs(filesDir, sanitizedId)
                        presenter.saveProfile(etString)
                    }
                }
            }
        }

        profileEt!!.setHorizontallyScrolling(false)
        profileEt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int,
                                           arg3: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                errorTv!!.visibility = View.GONE
            }

            override fun afterTextChanged(arg0: Editable) {

            }

        })

        // Done from the keyboard runs the same validation as a tap by clicking the container.
        // Returning true consumes that action, and every other action returns false.
        profileEt!!.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                continueContainer!!.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        // Done plus single-line makes the keyboard offer the Done action that the listener above
        // waits for.
        profileEt!!.imeOptions = EditorInfo.IME_ACTION_DONE
        profileEt!!.setSingleLine(true)
    }

    /**
     * Sets the API user id before the backup hint and finish, and returns an empty Intent as the
     * result data.
     */
    override fun onProfileCreated(userId: String) {
        api.setUserId(userId)
        requestGoogleBackupHint()
        setResult(RESULT_OK, Intent())
        finish()
    }
    
    override fun onProfileUpdated(profile: String) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button closes the screen, and the item is still passed on to the base handler.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onProfileUpdatedFailed(apiError: ApiError) {
        showOKDialog("Alert! Profile update failed (" + apiError.message + ")")
    }

    override fun updateProfileImage(temporaryCameraFile: File) {
        updateProfilePicWith(temporaryCameraFile, R.dimen.profile_image_outer_circle_size,
            R.dimen.profile_image_size)
    }

    override fun onProfileDeleted() {
        Log.d("delete", "on Profile deleted")
    }

    override fun onProfileDeleteFailed(apiError: ApiError) {
        Log.d("delete", "on Profile deleted failed apiError=" + apiError)
    }
}
