/*
 * Lists the user's profiles, which DecryptionViewModel decrypts from the app's files directory,
 * and opens the summary screen once one chosen profile is decrypted. onCreate registers observers
 * on the view model's LiveData and starts refreshData. The observers close the progress dialog,
 * then rebuild the list, open Summary, or show an error. The progress dialog field is shared:
 * showProgress creates it lazily and cancelProgress clears it. A RESULT_OK from the add or edit
 * screens triggers another refreshData.
 */
package com.valdanix.ibb.profiles

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.valdanix.ibb.AboutActivity
import com.valdanix.ibb.FAQActivity
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.models.UserProfile
import com.valdanix.ibb.models.UserProfiles
import com.valdanix.ibb.profile.Profile
import com.valdanix.ibb.profile.UpdateProfile
import com.valdanix.ibb.summary.DecryptionViewModel
import com.valdanix.ibb.summary.Summary
import com.valdanix.ibb.util.ProfileUtils
import com.valdanix.iBlueButton.R
import java.io.File

/**
 * Uses the view model's Listener callbacks and LiveData to keep the progress dialog and the
 * profile rows in step with decryption.
 */
class Profiles : BaseActivity(), LifecycleOwner {
    private var profileUtils: ProfileUtils? = null
    /**
     * Read once in onCreate from the generic_profile drawable.
     */
    private var defaultProfileBitmap: Bitmap? = null

    /**
     * Builds one profile_row per profile in the list panel, then closes the progress dialog.
     */
    private fun showProfiles(userProfiles: UserProfiles) {
        val listPanelLayout = findViewById<ViewGroup>(R.id.list_panel)
        // Clearing first means a refresh after an add or edit replaces the rows instead of
        // appending duplicates.
        listPanelLayout.removeAllViews()
        val profiles = userProfiles.userProfiles
        for (userProfile in profiles) {
            Log.d(TAG, "profile found")
            utils.checkForFileDirs(filesDir, userProfile.profileId)
            val profileLayout = LayoutInflater.from(this).inflate(R.layout.profile_row, listPanelLayout, false)
            Log.d(TAG, "profile=" + userProfile.profileId)
            // The label shows the profileId after unsanitizeUserid, not the raw id.
            val text = unsanitizeUserid(userProfile.profileId)
            val profileLabel = profileLayout.findViewById<View>(R.id.name_tv) as TextView
            profileLabel.text = text
            // The picture is expected at filesDir/<profileId>/<HMContext.PROFILE>.jpg. When the
            // file is missing, the row keeps the layout's own image.
            val imagePath = File(filesDir, userProfile.profileId + "/" + HMContext.PROFILE + ".jpg")
            if (imagePath.exists()) {
                val profileImage = profileLayout.findViewById<ImageView>(R.id.picture_iv)
                // With the disk cache off and the memory cache skipped, a picture replaced under
                // the same path is read again rather than taken from a cache.
                val options =
                    RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.HIGH).skipMemoryCache(true)
                        .placeholder(R.drawable.profile_icon)
                Glide.with(this).setDefaultRequestOptions(options).load(imagePath).apply(RequestOptions.circleCropTransform())
                    .into(profileImage)
            }
            // Opens UpdateProfile for this profile. A RESULT_OK comes back through
            // updateProfileActivityForResult and refreshes the list.
            profileLayout.findViewById<View>(R.id.pencil_iv).setOnClickListener {
                val intent = Intent(this@Profiles, UpdateProfile::class.java)
                intent.putExtra("userid", userProfile.profileId)
                updateProfileActivityForResult.launch(intent)
            }

            // clicking the picture decrypts the profile; the summary screen opens once it is decrypted
            profileLayout.findViewById<View>(R.id.picture_iv).setOnClickListener {
                // This dialog is closed by decryptProfileObserver on success or by errorObserver
                // on failure.
                showProgress()
                api.userId = userProfile.profileId
                api.trace("Profiles", "clicked on userid=" + userProfile.profileId)
                // Only the no-argument showProgress is forwarded. Title and message updates for a
                // single profile are ignored.
                decryptionViewModel.decryptProfile(userProfile!!, filesDir, api, object : Listener {
                    override fun showProgress() {
                        this@Profiles.showProgress()
                    }

                    override fun showProgress(title: String?) {
                    }

                    override fun updateProgress(msg: String?) {
                    }
                })
            }
            listPanelLayout.addView(profileLayout)
        }

        // removes the progress dialog
        cancelProgress()
    }

    /**
     * Runs after onCreate and on every return to the foreground, so the list is rebuilt each time
     * the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        setupActionBar()
        refreshData()
    }

    /**
     * Dismissing before destruction keeps the dialog from outliving its window.
     */
    override fun onDestroy() {
        progress?.dismiss()
        super.onDestroy()
    }

    /**
     * setSupportActionBar must come before setupActionBar, because supportActionBar is null until
     * a toolbar is set. Observers are registered before refreshData starts the first decryption.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profiles)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        profileUtils = ProfileUtils(api)
        // The cast and !! throw if the drawable is missing or is not a bitmap.
        val drawable = ContextCompat.getDrawable(this, R.drawable.generic_profile) as BitmapDrawable?
        defaultProfileBitmap = drawable!!.bitmap
        setupClickHandlers()
        setSupportActionBar(toolbar)
        setupActionBar()
        setupNotifiers()
        refreshData()
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Observing with this activity limits callbacks to while it is started. Adding the view model
     * as a lifecycle observer lets it receive this activity's lifecycle events.
     */
    private fun setupNotifiers() {
        decryptionViewModel.errorNotifier.observe(this, errorObserver)
        decryptionViewModel.userProfiles.observe(this, decryptionObserver)
        decryptionViewModel.decryptedProfile.observe(this, decryptProfileObserver)
        lifecycle.addObserver(decryptionViewModel)
    }

    /**
     * Called from both onCreate and onResume. The null check covers the case where no action bar
     * is set.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.profiles_title)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    private fun setupClickHandlers() {
        findViewById<View>(R.id.about_container).setOnClickListener {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }
        findViewById<View>(R.id.faq_container).setOnClickListener {
            val intent = Intent(this, FAQActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    val updateProfileActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            refreshData()
        }
    }

    /**
     * Shows the dialog, then asks the view model to decrypt every profile. Results arrive through
     * decryptionObserver or errorObserver, and all three Listener calls are forwarded.
     */
    private fun refreshData() {
        Log.d(TAG,"refreshData: Thread = ${Thread.currentThread().name}")
        showProgress()
        decryptionViewModel.decryptProfiles(filesDir, api, object : Listener {
            override fun showProgress() {
                this@Profiles.showProgress()
            }
            override fun updateProgress(msg: String?) {
                // A null message is dropped and the dialog text stays unchanged.
                msg?.let { this@Profiles.updateProgress(it) }
            }

            override fun showProgress(title: String?) {
                this@Profiles.showProgress(title)
            }
        })
    }

    companion object {
        var TAG = "Profiles"
        const val UPDATE_PROFILE = 10
        const val NEW_PROFILE = 20
    }

    val newProfileActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            refreshData()
        }
    }

    /**
     * Passes an empty Bundle under the "bundle" extra. A RESULT_OK refreshes the list through
     * newProfileActivityForResult.
     */
    private fun addProfile() {
        val intent = Intent(this, Profile::class.java)
        intent.putExtra("bundle", Bundle())
        newProfileActivityForResult.launch(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profiles, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Toolbar up closes this screen and still returns super's result.
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }
            R.id.add -> {
                addProfile()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Resets the field even when the dialog was not showing, so the next showProgress builds a
     * fresh dialog.
     */
    override fun cancelProgress() {
        if (progress != null) {
            if (!isFinishing && progress!!.isShowing) {
                progress!!.dismiss()
            }
            progress = null
        }
    }

    /**
     * Reuses an existing dialog. A new one has max 100 and cannot be cancelled by back or an
     * outside touch.
     */
    override fun showProgress() {
        if (progress == null) {
            progress = ProgressDialog(this)
            progress?.let {
                it.max = 100
                it.setCancelable(false)
                it.isIndeterminate = false
                // The button only dismisses the dialog and leaves the field set. A later
                // showProgress shows the same dialog again.
                it.setButton("Cancel") { dialog: DialogInterface?, which: Int -> progress?.dismiss() }
            }
        }
        // don't show if we are leaving
        if (!isFinishing && progress != null) {
            progress?.let {
                it.setMessage("Loading profile...")
                it.show()
            }
        }
    }

    override fun updateProgress(msg: String?) {
        Log.d(TAG,"updateProgress: ")
        // Posted to the UI thread so any thread can call it. The checks run inside the post
        // because the dialog may be gone by then.
        runOnUiThread {
            if (progress != null && !isFinishing && progress!!.isShowing) {
                Log.d(TAG,"run: ")
                progress?.setMessage(msg)
            }
        }
    }

    /**
     * Lets the view model report progress back to this activity without holding the dialog itself.
     */
    interface Listener {
        fun showProgress()
        fun showProgress(title: String?)
        fun updateProgress(msg: String?)
    }

    /**
     * Resolved on first use in setupNotifiers. It is scoped to this activity, so it survives
     * configuration changes.
     */
    private val decryptionViewModel: DecryptionViewModel by lazy { ViewModelProviders.of(this).get(DecryptionViewModel::class.java) }

    // Shows the profiles once they have been decrypted
    private val decryptionObserver: Observer<UserProfiles> = Observer {
        // Closes the dialog before rebuilding. showProfiles also calls cancelProgress, which does
        // nothing the second time.
        cancelProgress()
        showProfiles(it)
    }

    /**
     * Sets api.userId from the decrypted profile and opens Summary. Profiles stays on the back
     * stack beneath it.
     */
    private val decryptProfileObserver: Observer<UserProfile> = Observer {
        cancelProgress()
        val intent = Intent()
        val profileId = it.profileId
        api.userId = profileId
        Log.d(TAG,"profile clicked = "+profileId)
        api.trace("Profiles","profile decrypted $profileId starting summary screen")
        intent.setClass(this@Profiles, Summary::class.java)
        startActivity(intent)
    }

    private val errorObserver: Observer<ApiException> = Observer{
        api.trace("Profiles","profile failed to decrypt")
        cancelProgress()
        // Show the HTTP status code and the message
        showMessage(getString(R.string.alert),"${it.httpStatusCode} ${it.message}")
    }
    /**
     * Enabled from the start, so a back press finishes this screen just as toolbar up does.
     */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }
}
