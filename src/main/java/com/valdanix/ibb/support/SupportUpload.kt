/*
 * Asks the user to confirm, then loads the stored Medicare credentials on a background thread and
 * asks the Medicare API for support records, reporting progress and results in dialogs on the UI
 * thread. execute stores the activity that every later dialog and runOnUiThread call relies on, so
 * it must run first. The listener shows progress text, an error alert, or the transaction id on
 * completion. A returned ApiError or a thrown exception is also shown as an alert, and the finally
 * block closes the progress dialog.
 */
package com.valdanix.ibb.support

import android.app.Activity
import android.app.ProgressDialog
import com.valdanix.android.hxservices.public_models.Transaction
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.MedicareApi
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.util.Constants
import java.io.File
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog

class SupportUpload(var api: Api) {

    /**
     * Set by execute and read by the background callbacks; while it is null, no dialog is shown.
     */
    var activity: Activity? = null

    private var file: File? = null

    fun execute(activity: Activity, type: String) {
        this.activity = activity
        // Only SOURCE_MEDICARE is handled; any other type string just stores the activity.
        when (type) {
            Constants.SOURCE_MEDICARE -> {
                handleMedicare()
            }
        }
    }

    fun handleMedicare() {
        // If no activity was stored, the confirm dialog never appears and doMedicare is not
        // reached.
        activity?.run {
            this.alert("Press confirm to upload your de-identified medicare record", "Medicare") {
                negativeButton(android.R.string.cancel) {

                }
                positiveButton(android.R.string.ok) {
                    doMedicare()
                }
            }.show()
        }
    }

    fun doMedicare() {
        // Created before doAsync so it is visible while the background work runs; it is null if
        // there is no activity.
        var progressDialog: ProgressDialog? = activity?.indeterminateProgressDialog(message = "Fetching Medicare Records...", title = "Medicare")
        doAsync {
            try {
                try {
                    // Decrypts the stored auth for the current user; a failure here is caught by
                    // the inner catch below.
                    val medicareAuth = api.sharedPreferencesUtilsKeys.getStoredMedicareAuth(api.userid, api.aesEncrypter)
                    // The returned ApiError is checked after the call, separately from the
                    // listener's onError callback.
                    val error: ApiError? = api.medicareApi.getMedicareSupportRecords(medicareAuth, object : MedicareApi.SupportListener {

                        override fun onError(httpStatus: Int?, message: String?) {
                            this@SupportUpload.activity?.runOnUiThread {
                                var msg = "Something went wrong, code=${httpStatus}, message=$message"
                                activity?.alert(msg) {
                                    negativeButton(android.R.string.cancel) {
                                        it.dismiss()
                                    }
                                    positiveButton(android.R.string.ok) {
                                        it.dismiss()
                                    }
                                }?.show()
                            }

                        }

                        override fun updateProgress(message: String?) {
                            this@SupportUpload.activity?.runOnUiThread {
                                // Posted to the UI thread because Android views may only be
                                // changed there.
                                progressDialog?.setMessage(message)
                            }
                        }

                        override fun onComplete(transaction: Transaction) {
                            this@SupportUpload.activity?.runOnUiThread {
                                val msg: String = String.format(
                                        this@SupportUpload.activity!!.getString(R.string.support_message_medicare),
                                        transaction.txid
                                )
                                this@SupportUpload.activity?.alert(msg, this@SupportUpload.activity!!.getString(R.string.support_alert_title)) {
                                    positiveButton(android.R.string.ok, {
                                        // Pressing OK on the success alert also closes the
                                        // progress dialog.
                                        progressDialog?.dismiss()
                                    })
                                }?.show()
                            }
                        }
                    })
                    if (error != null) {
                        this@SupportUpload.activity?.runOnUiThread {
                            var msg = "Something went wrong, code=${error.code}, message=${error.message}"
                            activity?.alert(msg) {
                                positiveButton(android.R.string.ok) {
                                    it.dismiss()
                                }
                            }?.show()
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from reading the auth or from the API call ends here, and only
                    // its message is shown.
                    this@SupportUpload.activity?.runOnUiThread {
                        activity?.alert("Error message=${e.message}") {
                            positiveButton(android.R.string.ok) {
                                it.dismiss()
                            }
                        }?.show()
                    }
                }
            } finally {
                // Runs after success, a returned error or an exception. The isShowing check skips
                // a dialog that is already closed, for example by onComplete's OK button.
                this@SupportUpload.activity?.runOnUiThread {
                    if (progressDialog != null)
                        if (progressDialog!!.isShowing)
                            progressDialog!!.dismiss()
                }
            }
        }
    }
}
