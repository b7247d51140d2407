/*
 * Saves a profile picture into a caller-supplied file, either by copying an image picked from the
 * gallery or by having the camera app write straight into it. The public file must be set before
 * launchCamera is called or a gallery result is handled. launchCamera hands a capture intent to
 * the listener to start, and the host then forwards its activity result to
 * handleActivityResultForProfileChanges, which calls onProfilePictureSaved on success.
 */
package com.valdanix.ibb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.valdanix.ibb.util.Utils
import java.io.File
import java.io.FileOutputStream

class ProfilePictureHelper(private val context: Context, val listener: ProfilePictureListener) {
    private var cameraFile: File? = null
    private var cameraFilename: String? = null
    var file: File? = null
    private val utils = Utils()

    fun handleActivityResultForProfileChanges(requestCode: Int, resultCode: Int, data: Intent?) {

        //Activity.RESULT_OK is activity constant result -1
        when (requestCode) {
            REQUEST_GALLERY -> { //Gallery request
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                if (data != null) {
                    try {
                        // Copies the picked image into file in 1024-byte chunks until read returns
                        // zero or less. Any exception during the copy is caught and ignored, and
                        // onProfilePictureSaved still runs.
                        val stream = context.contentResolver.openInputStream(data.data!!)
                        if (!file!!.exists()) {
                            file!!.createNewFile()
                        }
                        val fileOutputStream = FileOutputStream(file)
                        val buffer = ByteArray(1024)
                        var read: Int
                        while (true) {
                            read = stream!!.read(buffer)
                            if (read > 0) {
                                fileOutputStream.write(buffer, 0, read)
                            } else {
                                break
                            }
                        }
                        fileOutputStream.close()
                        stream?.close()
                    } catch (e: Exception) {
                    }

                    listener.onProfilePictureSaved()
                }
            }
            REQUEST_CAMERA -> {
                if (resultCode != Activity.RESULT_OK) {
                    // A capture that did not return RESULT_OK deletes the empty file that
                    // launchCamera created.
                    cameraFile!!.delete()
                    return
                }
                try {
                    listener.onProfilePictureSaved()
                } catch (pe: Exception) {
                    pe.printStackTrace()
                }

            }
        }
    }

    fun launchCamera() {
        try {
            cameraFilename = file!!.absolutePath
            cameraFile = file

            // The file is deleted and recreated empty before capture, so an earlier picture is
            // gone even if the capture is then cancelled.
            if (cameraFile!!.exists()) {
                cameraFile!!.delete()
            }
            if (!cameraFile!!.exists()) {
                cameraFile!!.createNewFile()
            }

            // The camera app writes through this content URI; the authority has to match a
            // FileProvider declared for the app.
            val myUri = FileProvider.getUriForFile(context, "com.valdanix.iBlueButton.fileprovider", cameraFile!!)
            val callCameraApplicationIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            callCameraApplicationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, myUri)

            listener.launchCameraIntent(callCameraApplicationIntent)

        } catch (ex: Exception) {
        }

    }

    companion object {
        /**
         * These are the only request codes handleActivityResultForProfileChanges acts on; any
         * other code is ignored.
         */
        const val REQUEST_GALLERY = 30
        const val REQUEST_CAMERA = 40
    }

    /**
     * Implemented by the host: launchCameraIntent receives the ready capture intent, and
     * onProfilePictureSaved is called after a gallery copy or a successful capture.
     */
    interface ProfilePictureListener {
        fun launchCameraIntent(intent: Intent)
        fun onProfilePictureSaved()
    }
}
