package com.valdanix.ibb.common

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.ProfilePictureHelper
import com.valdanix.ibb.util.DialogUtil
import java.io.File

/**
 * This class requests permissions and allows user to launch gallery or camera to take a picture. After taking a
 * picture the file is saved and used appropriately by the activity which extends this class.
 */
abstract class BaseCameraActivity : BaseActivity(), LifecycleOwner {
    /**
     * Types and interfaces
     */
    protected interface CameraSecurityListener {
        fun securityGood()
        fun securityNotGranted()
        fun cameraPermissionsExplainationRequired()
        fun readExternalStoragePermissionExplainationRequired()
    }

    /**
     * Members
     */
    protected var profilePictureHelper: ProfilePictureHelper? = null

    /**
     * Activity result launchers
     */
    val requestGallertActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // Results with no data Intent, or that arrive before takePicture has created the
            // helper, are dropped.
            if (data != null && profilePictureHelper != null) {
                // The gallery result is handed over under REQUEST_GALLERY (30), which
                // keeps it apart from the camera result's code 40.
                profilePictureHelper!!.handleActivityResultForProfileChanges(
                    ProfilePictureHelper.REQUEST_GALLERY,
                    result.resultCode, data
                )
            }
        }
    }
    val cameraActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Unlike the gallery path, the data may be null here; the camera writes to the file
            // set on the helper rather than returning an Intent.
            val data = result.data
            // 40 identifies a result coming from the camera
            profilePictureHelper?.handleActivityResultForProfileChanges(
                ProfilePictureHelper.REQUEST_CAMERA, result.resultCode, data
            )
        }
    }

    /**
     * Both permission requests in this class ask for CAMERA and then READ_EXTERNAL_STORAGE, so
     * grantResults[0] and [1] correspond to those two.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Both permissions must be granted to continue, or only the camera from API 33 onward.
        // A denial or a cancelled request is ignored
        // silently, and securityNotGranted is never called from here.
        if (requestCode == CAMERA_PERMISSION_REQUEST && ((grantResults.size > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && (Build.VERSION.SDK_INT >= 33 || grantResults[1] == PackageManager.PERMISSION_GRANTED))
        ) {
            startCameraDialog()
        }
    }

    /**
     * Exactly one outcome is chosen: an explanation callback, a system permission request whose
     * answer comes through onRequestPermissionsResult, or securityGood.
     */
    protected fun requestCameraSecurity(
        activityResultCode: Int,
        listener: CameraSecurityListener
    ) {
        // These two results are discarded; the branches below check the permissions again.
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        )
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // From API 33 (Android 13) onward, only CAMERA decides whether to go ahead; storage
        // permission is still requested alongside it, but it is not required.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                // The camera rationale is checked before the storage rationale, so when both apply
                // only the camera explanation is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this Activity. Instead, wait for a positive callback.
                    listener.cameraPermissionsExplainationRequired()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        "android.permission.READ_EXTERNAL_STORAGE"
                    )
                ) {
                    listener.readExternalStoragePermissionExplainationRequired()
                } else {
                    // No explanation needed, we can request the permission. The activity's
                    // callback receives the result
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                        activityResultCode
                    )
                }
            } else {
                // Camera permission are good.
                listener.securityGood()
            }
        } else {
            // Below API 33, both permissions are required; missing either one leads to an
            // explanation or a request.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Check if we are allowed to show an explanation.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this Activity. Instead, wait for a positive callback.
                    listener.cameraPermissionsExplainationRequired()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale( this,  Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) {
                    listener.readExternalStoragePermissionExplainationRequired()
                } else {
                    // No explanation needed, we can request the permission. The activity's
                    // callback receives the result
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                        activityResultCode
                    )
                }
            } else {
                // Camera permission are good.
                listener.securityGood()
            }
        }
    }

    /**
     * Subclasses that override this must keep the order: the helper is created, then its file is
     * set, then permissions are checked, because the camera launch depends on both.
     */
    protected open fun takePicture() {

        // A common initialization. Do it only once, if previously set do not interfere.

        if (this.profilePictureHelper == null) {
            // The helper is created at most once per activity instance, so any file set on it
            // later replaces the earlier one.
            profilePictureHelper = ProfilePictureHelper( this ,object : ProfilePictureHelper.ProfilePictureListener {
                /**
                 * @description method to handle when a profile picture is added.
                 */
                override fun onProfilePictureSaved() {
                    this@BaseCameraActivity.setCameraImageChanged()
                }

                /**
                 * @description method to launch camera sometime in the future
                 * @param cameraIntent
                 */
                override fun launchCameraIntent(cameraIntent: Intent) {
                   // The launcher must already be registered, which holds because it is a property
                   // initialised when the activity is constructed.
                   cameraActivityForResult.launch(cameraIntent)
                }
            })
        }

        // Establish the camera parameters

        val photoFile: File = createTemporaryCameraFile()
        // A new temporary file is created on every call, even if permission is later denied.
        profilePictureHelper!!.file = photoFile

        val dialogUtil = DialogUtil()

        requestCameraSecurity(
            CAMERA_PERMISSION_REQUEST,
            object : CameraSecurityListener {

                // When the user confirms, the system request is made again; its answer then
                // arrives in onRequestPermissionsResult, not in this listener.
                override fun cameraPermissionsExplainationRequired() {
                    dialogUtil.dialog( this@BaseCameraActivity,
                        R.string.camera_permissions_title,
                        R.string.camera_permissions_explaination,
                        R.string.camera_dialog_pos_button,
                        R.string.camera_dialog_explaination_neg_button,
                        object : DialogUtil.DualDialogUtilListener {
                            override fun onPostiveClicked(arg0: DialogInterface, arg1: Int) {
                                arg0.dismiss()
                                // Uses the same code, CAMERA_PERMISSION_REQUEST, so
                                // onRequestPermissionsResult can recognise the result.
                                ActivityCompat.requestPermissions(
                                    this@BaseCameraActivity,
                                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                                    CAMERA_PERMISSION_REQUEST
                                )
                            }

                            override fun onNegativeClicked(arg0: DialogInterface, arg1: Int) {
                                arg0.dismiss()
                            }
                        }
                    ).show()
                }

                override fun readExternalStoragePermissionExplainationRequired() {
                    dialogUtil.dialog(this@BaseCameraActivity,
                        R.string.camera_permissions_title,
                        R.string.storage_permissions_explaination,
                        R.string.camera_dialog_pos_button,
                        R.string.camera_dialog_explaination_neg_button,
                        object : DialogUtil.DualDialogUtilListener {
                            override fun onPostiveClicked(arg0: DialogInterface, arg1: Int) {
                                arg0.dismiss()
                                ActivityCompat.requestPermissions(
                                    this@BaseCameraActivity,
                                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                                    CAMERA_PERMISSION_REQUEST
                                )
                            }

                            override fun onNegativeClicked(arg0: DialogInterface, arg1: Int) {
                                arg0.dismiss()
                            }
                        }).show()
                }

                override fun securityGood() {
                    startCameraDialog()
                }

                // requestCameraSecurity never calls this callback.
                override fun securityNotGranted() {
                    dialogUtil.dialog(this@BaseCameraActivity,
                        R.string.camera_permissions_title,
                        R.string.user_denied_camera,
                        R.string.camera_dialog_pos_button
                    ) { arg0, _ -> arg0.dismiss()  }.show()
                    //TODO: Should have an optional error?
                }
            })
    }


    /**
     * Handle the choice whether the user elects to use the Camera or Gallery to pick a
     * profile picture.
     */
    protected fun startCameraDialog() {
        // Positive goes to the gallery and negative to the camera, matching the order of the
        // button labels.
        val dialogUtil = DialogUtil()
        dialogUtil.dialog(
            this,
            R.string.profile_add_photo, R.string.camera_how_to_add_photo,
            R.string.camera_gallery, R.string.camera_camera,
            object : DialogUtil.DualDialogUtilListener {
                override fun onPostiveClicked(arg0: DialogInterface, arg1: Int) {
                    arg0.dismiss()
                    val pickIntent = Intent(Intent.ACTION_GET_CONTENT, null as Uri?)
                    pickIntent.type = "image/*"
                    pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    pickIntent.putExtra("return-data", true)
                    requestGallertActivityForResult.launch(pickIntent)
                }

                override fun onNegativeClicked(arg0: DialogInterface, arg1: Int) {
                    arg0.dismiss()
                    // Does nothing if the helper has not been created yet; takePicture is what
                    // sets it up.
                    profilePictureHelper?.launchCamera()
                }
            }).show()
    }

    /**
     * Abstract/required methods
     */
    protected abstract fun createTemporaryCameraFile(): File
    protected abstract fun setCameraImageChanged()

    /**
     * 30 is the request code shared by the permission requests and the gallery result; the camera
     * result uses 40.
     */
    companion object {
         /**
          * Statics
          */
         const val CAMERA_PERMISSION_REQUEST = 30
    }
}
