/*
 * Asks the user to confirm, then reads the user's stored traces on a background thread, turns them
 * into JSON, encrypts them with a key built from today's date and opens an email app with the
 * Base64 result as the body. execute must run first, because it stores the Activity that getEvents
 * and launchEmail use for dialogs and for starting the email. Errors show in an alert, and the
 * progress dialog is closed on the UI thread however the work ends.
 */
package com.valdanix.ibb.my_records

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valdanix.ibb.AESEncrypter
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.models.IBBTrace
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.joda.time.DateTime
import java.io.File

class EmailUpload(var api: Api) {
    /**
     * Set by execute; while it is null, dialogs and the email launch are skipped without any
     * message.
     */
    private var activity: Activity? = null
    private var file: File? = null

    fun execute(activity: Activity) {
        this.activity = activity
        activity.alert("Press confirm to send your event record to support via email. You will be given a chance to view what is being uploaded in the next screen", "Support") {
            positiveButton(android.R.string.ok) { getEvents() }
            negativeButton(android.R.string.cancel) { }
        }.show()

    }

    fun launchEmail(context: Context, to: String, subject: String, body: String) {
        // Subject and body are percent-encoded so that spaces and characters such as + / = in the
        // Base64 body don't break the mailto query.
        val uriText = "mailto:" + to +
                "?&subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body)

        val uri = Uri.parse(uriText)

        val sendIntent = Intent(Intent.ACTION_VIEW)
        sendIntent.data = uri
        activity?.startActivity(sendIntent)
    }

    fun getEvents() {

        val progressDialog = activity?.indeterminateProgressDialog("Fetching Events...", "Support")
        doAsync {
            try {
                val traces =  api.sharedPreferencesUtilsKeys.getTraces(api.userid)

                // The TypeToken keeps the full List<IBBTrace> type for Gson, which erasure would
                // otherwise lose.
                val myType = object : TypeToken<List<IBBTrace>>() {}.type
                val s = Gson().toJson(traces, myType)
                val t = DateTime.now()
                t.year; t.monthOfYear; t.dayOfMonth
                // key is today's date padded with zeros to 32 bytes
                val date = (""+t.year+t.monthOfYear+t.dayOfMonth+"00000000000000000000000000000000000")
                    .substring(0,16*2)
                // Month and day are not zero-padded, so 5 March 2024 gives "202435" followed by 26
                // zeros once cut to 32 characters.
                val encData =  DataStore.encryptAndEncodeBase64(AESEncrypter(date.toByteArray()), s)

                // The email is started from the main thread through a handler on the main looper.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    launchEmail(api.appContext, "support@mail.example", "Upload Events", encData)
                }


            } catch (e:Exception) {
                activity?.runOnUiThread {
                    activity?.alert("Error message="+e.message) {
                        positiveButton(android.R.string.ok) {
                            it.dismiss()
                        }
                    }?.show()
                }
            } finally {
                // Runs on success or failure, and only dismisses the dialog if it is still
                // showing.
                activity?.runOnUiThread {
                    if (progressDialog?.isShowing == true)
                        progressDialog.dismiss()
                }
            }
        }
    }
}
