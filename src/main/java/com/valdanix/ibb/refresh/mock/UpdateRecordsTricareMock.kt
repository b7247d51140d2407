/*
 * Imports a Tricare mock record on a background thread. The picked URI is copied to
 * tricare_original.xml under the user's my_records folder, parsed by TricareXmlParser, and
 * encrypted into tricare_records.enc with the API's AES encrypter, after which the plain copy is
 * deleted. parseListeners is shared between the parser and this class, and each of its callbacks
 * moves its work to the UI thread.
 */
package com.valdanix.ibb.refresh.mock

import android.content.Intent
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.refresh.TricareHelper
import com.valdanix.ibb.util.FileUtils
import com.valdanix.ibb.xmlparser.TricareXmlParser
import java.io.File
import org.jetbrains.anko.doAsync

class UpdateRecordsTricareMock(var api: Api, var updateRecordsMock: UpdateRecordsMock) {

    /**
     * Both outcome callbacks only dismiss the progress; the activity is not told whether the
     * import worked.
     */
    private val parseListeners = object : TricareHelper.Listener {
        override fun onSuccess() {
            updateRecordsMock.runOnUiThread {
                updateRecordsMock.cancelProgress()
            }
        }

        override fun onFailure() {
            updateRecordsMock.runOnUiThread {
                updateRecordsMock.cancelProgress()
            }

        }

        override fun updateProgress(title: String) {
            updateRecordsMock.runOnUiThread {
                updateRecordsMock.updateProgress(title)
            }
        }

    }

    /**
     * Progress is shown at once; with a null intent, missing URI or failed copy it is cancelled
     * through onFailure.
     */
    fun execute(data: Intent?) {
        updateRecordsMock.showProgress("Downloading Tricare mock record")
        updateRecordsMock.doAsync {
            data?.let { intent ->
                intent.data?.let { uri ->
                    val utils = FileUtils()

                    val file = utils.createFileFromUri(
                        updateRecordsMock.contentResolver, uri,
                        File(updateRecordsMock.filesDir.toString() + "/" + api.userid + "/my_records/" + "tricare_original.xml")
                    )
                    file?.let {
                        try {

                            val parser = TricareXmlParser(api, parseListeners)
                            // Parsing runs before encryption, so a parse exception skips
                            // encryption; the catch deletes the plain copy.
                            parser.parse(file, { false })
                            // The encrypted output is placed under api.filesDir while the copy
                            // sits under the activity's filesDir, both within the user id's
                            // my_records folder.
                            val encrypted = File(api.filesDir, api.userid + "/my_records/tricare_records.enc")
                            DataStore.encrypt(
                                api.aesEncrypter,
                                file,
                                encrypted
                            )
                            // The delete is retried once if the file still exists, so the plain
                            // XML does not stay beside the encrypted one.
                            file.delete()
                            if (file.exists()) {
                                file.delete()
                            }
                            // Reached only after parsing, encryption and deletion all return; its
                            // Unit result also keeps the outer elvis from firing onFailure.
                            parseListeners.onSuccess()
                        } catch (e: java.lang.Exception) {
                            file.delete()
                            parseListeners.onFailure()
                        }
                    }
                }
            } ?: parseListeners.onFailure()
        }
    }

    companion object {
        private const val TAG = "UpdateRecordsTricareMock"
    }

}
