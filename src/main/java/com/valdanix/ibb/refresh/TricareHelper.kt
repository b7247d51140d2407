/*
 * Imports a downloaded XML health record that the user picks with the system document picker.
 * showDialog asks first, and startFilePicker launches ACTION_OPEN_DOCUMENT through the host
 * activity's result launcher. parseTricareUri takes a document Uri and, on a background thread,
 * copies it into the user's my_records folder, parses it, writes an encrypted copy, removes the
 * plain copy and reports to the listener on the UI thread. The listener, api and activity are
 * lateinit, so the chosen constructor must set every one that the called method reads, and
 * setTricareCareService must run before a successful parse for a last-updated date to be stored.
 */
package com.valdanix.ibb.refresh

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.onboarding_tricare.OnboardingTricare
import com.valdanix.ibb.util.FileUtils
import com.valdanix.ibb.xmlparser.TricareXmlParser
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.joda.time.DateTime

class TricareHelper {
    /**
     * Reading any of these before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var listener : Listener
    lateinit var api : Api
    lateinit var activity : AppCompatActivity;

    // Used to be able to set "lastUpdatedDate" for specific care service
    private var tricareCareService: CareService? = null;

    interface Listener {
        fun onSuccess()
        fun onFailure()

        fun updateProgress(title: String)
    }

    constructor() {

    }

    /**
     * This is the only constructor that sets api and listener, which both parseTricareUri and
     * savefile need.
     */
    constructor(api: Api,activity: AppCompatActivity, listener: Listener) : this() {
        this.listener = listener
        this.api = api
        this.activity = activity
    }

    /**
     * This constructor leaves api and listener unset, so it only suits the dialog and the picker.
     */
    constructor(activity: AppCompatActivity) : this() {
        this.activity = activity
    }

    fun createTricareIntent(uri : Uri) : CustomTabsIntent {
        val builder = CustomTabsIntent.Builder()
        val customTabIntent = Intent(activity, UpdateRecords::class.java).setData(uri);
        val customTabs = builder.build()
        return customTabs
    }

    fun createTricareOnboardingIntent(uri : Uri) : CustomTabsIntent {
        val builder = CustomTabsIntent.Builder()
        val customTabIntent = Intent(activity, OnboardingTricare::class.java).setData(uri);
        val customTabs = builder.build()
        return customTabs
    }

    //-----------------------------------------------------------------------------------------
    //
    // Tricare helper methods
    //
    //-----------------------------------------------------------------------------------------

    // copies the picked document, parses it and stores it encrypted
    fun parseTricareUri(uri: Uri) {
        // doAsync keeps the file copying, parsing and encryption off the main thread, while every
        // listener call goes back through runOnUiThread.
        activity.doAsync {
            // The copy goes to a fixed per-user path, so each import overwrites the previous plain
            // copy; a null result means nothing could be copied and goes straight to onFailure.
            val tricareFile = FileUtils().createFileFromUri(activity.getContentResolver(), uri, File(activity.filesDir.toString() + "/" + api.getUserid() + "/my_records/tricare_original.xml"));
            if (tricareFile != null) {
                try {
                    var xmlParser = TricareXmlParser(api, listener)
                    xmlParser.parse(tricareFile, { false })
                    val encTricareFile = api.userid + "/my_records/tricare_records.enc"
                    val cryptedFile = File(api.filesDir, encTricareFile)
                    // The encrypted copy has a fixed name per user, and it is written from the
                    // same plain copy that was just parsed.
                    DataStore.encrypt(api.aesEncrypter, tricareFile, cryptedFile)
                    tricareFile.delete()

                    if (tricareFile.exists()) {
                        tricareFile.delete()
                    }

                    activity.runOnUiThread {
                        // Stored only when a care service was set, as the current time in epoch
                        // milliseconds keyed by that service's id.
                        tricareCareService?.let { api.getSharedPreferencesUtils().addLastUpdatedDate(it.id, DateTime.now().getMillis()) };
                        this@TricareHelper.listener.onSuccess()
                    }
                } catch (e: Exception) {
                    tricareFile.delete()
                    activity.runOnUiThread {
                        this@TricareHelper.listener.onFailure()
                    }
                }
            } else {
                activity.runOnUiThread {
                    this@TricareHelper.listener.onFailure()
                }
            }
        }
    }

    // copies the picked document into the user's records folder
    @Throws(IOException::class)
    internal fun savefile(sourceuri: Uri): File? {
        // This is the same plain-copy path that parseTricareUri writes to.
        val destinationFilename = api.getAppContext().getFilesDir().toString() + "/" + api.getUserid() + "/my_records/tricare_original.xml"
        val newfile = File(destinationFilename)

        if (newfile.exists()) newfile.delete()
        newfile.createNewFile()

        // openInputStream can return null, in which case the empty file just created is deleted
        // and null is returned; I/O errors propagate to the caller.
        val bis: InputStream? = api.getAppContext().getContentResolver().openInputStream(sourceuri)

        if (bis != null) {
            val bos = FileOutputStream(destinationFilename)
            try {
                // The data is copied in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                val buf = ByteArray(1024)
                var len = bis.read(buf)
                while (len != -1) {
                    bos.write(buf, 0, len)
                    len = bis.read(buf)
                }
                bos.flush()
            } finally {
                // Both streams are closed even when a read or write throws.
                bos.close()
                bis.close()
            }
            return newfile
        }

        newfile.delete()
        return null
    }

    // asks whether to import a downloaded Tricare record
    fun showDialog(requestCode : Int) {
        // The dialog is not cancelable, so the user must choose: yes opens the picker, and no only
        // closes the dialog.
        activity.alert("Do you want to import the Tricare record you may have downloaded?") {
            isCancelable = false
            positiveButton(android.R.string.yes) { startFilePicker(requestCode) }
            negativeButton(android.R.string.no) {  }
        }.show()
    }

    //sets a document selection
    fun startFilePicker(requestCode : Int) {
        // CATEGORY_OPENABLE limits results to documents that can be opened as a stream, which the
        // later copy needs; the launch cast requires the activity to be UpdateRecords, or it
        // throws ClassCastException.
        val chooseFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
        // The accepted MIME types are passed as an extra; the type itself stays open.
        chooseFile.setType("*/*")
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/xml", "application/xml", "application/*"))
        (activity as UpdateRecords).startTricareForResult.launch(Intent.createChooser(chooseFile, "Open folder"))

    }

    /**
     * Must be called before parseTricareUri succeeds, or no last-updated date is stored.
     */
    fun setTricareCareService(tricareCareService: CareService) {
        this.tricareCareService = tricareCareService
    }

    companion object {
        private val TAG = "TricareHelper"
    }

}
