/*
 * Renames or deletes an existing profile, whose stored id arrives in the "userid" intent extra.
 * setView inflates the layout, reads that id into oldUserId, finds the name field and error text,
 * and shows the unsanitized name. onCreate then attaches the save and editor handlers, which
 * dereference those views. Saving validates the trimmed name; depending on whether the name is new
 * and whether a camera image changed, it starts an asynchronous rename through updateProfileAsync,
 * moves the temporary image, or both. Deletion goes through a confirmation dialog to the
 * presenter, and the presenter-facing overrides close the screen or report a failure.
 */
package com.valdanix.ibb.profile

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.util.DialogUtil
import com.valdanix.ibb.util.Utils
import java.io.File

class UpdateProfile : BaseProfile(), ProfileContract.View {
    private var saveContainer: ViewGroup? = null
    private var profileEt: EditText? = null
    private var errorTv: TextView? = null
    /**
     * Holds the current id in its stored form. The field shows it through unsanitizeUserid, and
     * saving compares it against the sanitized entry.
     */
    private var oldUserId: String? = null
    private var dialogUtil: DialogUtil? = null
    /**
     * Read from the same extra as oldUserId. It is the id handed to the API and the directory the
     * camera image is moved into.
     */
    private var userId: String? = null
    private var utils: Utils? = null

    private var cameraFilename: String? = null
    private var cameraFile: File? = null
    private var file: File? = null

    fun setFile(file: File?) {
        this.file = file
    }



    override fun createTemporaryCameraFile(): File {
        return presenter.createTempCameraFile()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogUtil = DialogUtil()
        utils = Utils()
        saveContainer = findViewById(R.id.save_container)
        userId = intent.getStringExtra("userid")
        api.setUserId(userId)
        // setupClickHandlers dereferences profileEt and errorTv, which only setView assigns, so
        // setView has to run before this point.
        setupClickHandlers()
    }

    private fun setupClickHandlers() {
        saveContainer!!.setOnClickListener { view ->
            var etString = profileEt!!.text.toString().trim { it <= ' ' }
            if (etString.length < 3) {
                errorTv!!.visibility = View.VISIBLE
                errorTv!!.text = resources.getString(R.string.profile_less_than_3)
            } else {
                // Sanitized here so that the existence checks and the comparison with oldUserId
                // use the stored form.
                etString = sanitizeUserid(etString)
                // The name left as it is plus an image change: the image is moved and the screen
                // closes without any rename. Another profile's name falls through to the error.
                if (utils!!.profileExists(this@UpdateProfile,
                        etString) && etString == oldUserId && presenter.hasCameraImageChanges()) {
                    presenter.moveTempProfileImageToUsersDirectory(userId)
                    finish()
                } else if (profileExists(filesDir, etString)) {
                    errorTv!!.visibility = View.VISIBLE
                    errorTv!!.text = resources.getString(R.string.profile_already_exists)
                } else {
                    if (etString != oldUserId) {

                        // The progress shown here is cancelled in onProfileUpdatedFailed.
                        showProgress()
                        updateProfileAsync(etString, oldUserId)
                    }

                    // The image is moved right after the rename starts, into the directory of
                    // userId, which is the id from before the rename.
                    if (presenter.hasCameraImageChanges()) {
                        presenter.moveTempProfileImageToUsersDirectory(userId)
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

        // Done from the keyboard clicks the save container, so it runs the same validation as a
        // tap. Any other action returns false and is not consumed.
        profileEt!!.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveContainer!!.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        profileEt!!.imeOptions = EditorInfo.IME_ACTION_DONE
        profileEt!!.setSingleLine(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.update_profile, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.delete -> {
                showDeleteDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showDeleteDialog() {
        val builder1 = dialogUtil!!.dialog(this, R.string.delete_profile_title,
            R.string.delete_profile_message, R.string.delete,
            R.string.button_cancel, object : DialogUtil.DualDialogUtilListener {
                override fun onPostiveClicked(arg0: DialogInterface, arg1: Int) {
                    arg0.dismiss()
                    deleteProfile()
                }

                override fun onNegativeClicked(arg0: DialogInterface, arg1: Int) {
                    arg0.dismiss()
                }
            })
        // Not cancelable, so the dialog stays open until one of its two buttons is pressed; only
        // the positive button deletes.
        builder1.setCancelable(false)
        builder1.show()
    }

    private fun deleteProfile() {
        presenter.deleteProfile()
    }

    override fun setView() {
        DataBindingUtil.setContentView<com.valdanix.iBlueButton.databinding.UpdateProfileBinding>(this,
            R.layout.update_profile)
        oldUserId = intent.getStringExtra("userid")
        errorTv = findViewById(R.id.profile_error_tv)
        profileEt = findViewById<View>(R.id.profile_et) as EditText
        updateProfileHeader(
            oldUserId,
            R.dimen.profile_image_outer_circle_size,
            R.dimen.profile_image_size
        )
        profileEt!!.setText(unsanitizeUserid(oldUserId))
    }

    override fun setCameraImageChanged() {
        presenter.setCameraImageChanged()
    }

    override fun onProfileCreated(profile: String) {}
    /**
     * Points the API at the new id before the backup hint and closing.
     */
    override fun onProfileUpdated(newUserId: String) {
        api.setUserId(newUserId)
        requestGoogleBackupHint()
        finish()
    }

    override fun onProfileUpdatedFailed(apiError: ApiError) {
        cancelProgress()
        showOKDialog("Alert! Profile update failed (" + apiError.message + ")")
    }

    override fun updateProfileImage(temporaryCameraFile: File) {
        updateProfilePicWith(temporaryCameraFile,
            R.dimen.profile_image_outer_circle_size,
            R.dimen.profile_image_size)
    }

    override fun onProfileDeleted() {
        requestGoogleBackupHint()
        cancelProgress()
        // RESULT_OK without data is the signal the caller gets that the profile was deleted.
        setResult(RESULT_OK)
        finish()
    }

    override fun onProfileDeleteFailed(apiError: ApiError) {
        // Concatenating with "" turns a null message into the text "null" instead of failing.
        Toast.makeText(this, "" + apiError.message, Toast.LENGTH_LONG).show()
        cancelProgress()
    }

    companion object {
        private const val TAG = "UpdateProfile"
    }
}
