/*
 * Imports a Tricare XML file whose path arrives in the launching intent's "key_data" extra.
 * Tapping the import button shows a cancellable progress dialog and starts a BackgroundTask, which
 * parses the file with TricareXmlParser while polling the companion's volatile cancelled flag,
 * then writes two encrypted copies under the user's my_records directory. The task's result string
 * goes to a listener: success sets RESULT_OK, deletes the source file and finishes, while failure
 * hides the progress dialog and shows a toast. Pressing back records qualifying file paths and
 * finishes with RESULT_CANCELED.
 */
package com.valdanix.ibb.lh7_import

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LifecycleOwner
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.xmlparser.TricareXmlParser
import java.io.File
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class Lh7Import : BaseActivity(), LifecycleOwner {
    private var entryPrivate = false
    private var progress: ProgressDialog? = null
    var xmlFile: String? = null
    private lateinit var api: Api
    /**
     * Registered in onCreate with this activity as its lifecycle owner, and enabled from
     * construction.
     */
    val callback: OnBackPressedCallback = object: OnBackPressedCallback(true){
        override fun handleOnBackPressed() {
            Log.d(TAG, "onBackPressed")
            // Both checks lowercase with the default locale, so "/x/Records.XML" is recorded, but
            // any path containing "tol_mock" in any case is not. doInBackground applies the same
            // rule after a successful import.
            if(xmlFile!!.lowercase(Locale.getDefault()).endsWith(".xml") && !xmlFile!!.lowercase(Locale.getDefault()).contains("tol_mock")){
                api.sharedPreferencesUtils.saveLastTricareFileImportedGlobal(xmlFile)
            }
            setResult(RESULT_CANCELED)
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }
    private val format = DateTimeFormat.forPattern("yyyy-MM-dd")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lh7_import)
        // The path is read once here, and the back handler, the task and onSuccess all use it.
        xmlFile = intent.getStringExtra("key_data")
        // Must be set before the back callback or the import button can run, since both read api.
        api = (application as TheApplication).api
        setOnClickListener()
        setFinishOnTouchOutside(false)
        this.onBackPressedDispatcher.addCallback(this, callback)
    }

    private fun setOnClickListener() {
        findViewById<View>(R.id.import_button).setOnClickListener {
            val msg = getString(R.string.importing)
            // Reset before each import so that an earlier cancel does not stop the new parse at
            // once.
            cancelled = false
            // The cancel handler sets the shared flag, which the worker thread reads through the
            // parser's lambda and the check after parsing.
            showProgress(msg) {
                cancelled = true
                cancelProgress()
            }
            // The task receives the cancelled value at construction; it and the parser read the
            // shared companion flag, which the progress cancel handler sets afterwards.
            val bkgTask = BackgroundTask(api, xmlFile, cancelled, object : Api.SimpleListener {
                override fun onSuccess() {
                    setResult(RESULT_OK)
                    try {
                        // onSuccess runs on the main thread after the data has been encrypted into
                        // my_records, so the plain source file is removed. Deletion errors are
                        // only logged.
                        val deleteXml = File(xmlFile!!)
                        if (deleteXml.exists()) {
                            deleteXml.delete()
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "e."+e.message)
                    }
                    cancelProgress()
                    finish()
                }

                override fun onFailure(apiError: ApiError) {
                    // The activity stays open after a failure, so the user can press import again.
                    cancelProgress()
                    Toast.makeText(
                        this@Lh7Import,
                        apiError.message, Toast.LENGTH_LONG
                    ).show()
                }
            })
            bkgTask.execute()
        }
        return
    }
    override fun onPause() {
        super.onPause()
        // Zero animation resources suppress the transition when the activity pauses.
        overridePendingTransition(0, 0)
    }

    private class BackgroundTask(
        private val api: Api,
        private val xmlFile: String?,
        private val cancelled: Boolean,
        private val simpleListener: Api.SimpleListener
    ) : AsyncTask<Void, Void?, String?>() {
        override fun doInBackground(vararg voids: Void): String? {
            // mkdir creates only the last level, so this relies on the filesDir/userid directory
            // already existing.
            val imagesDir = File(api.getFilesDir(), api.getUserid()+"/my_records")
            if (!imagesDir.exists()) {
                imagesDir.mkdir()
            }
            try {
                val file = File(xmlFile)
                TricareXmlParser(api).parse(file, { Lh7Import.cancelled })
                // Checked again after parse returns, so a cancel during parsing returns
                // "cancelled" before the download date is saved or anything is encrypted.
                // onPostExecute then passes that string to onFailure.
                if(Lh7Import.cancelled){
                    return "cancelled"
                }else{
                    api.sharedPreferencesUtils.saveTricareLastDownloadedDate(DateTime.now())
                }
                // The same source file is encrypted to both .enc2 and .enc. An exception from
                // either step aborts the task, and its message becomes the result.
                DataStore.encrypt(api.aesEncrypter, file, File(api.filesDir, api.userid+ "/my_records/tricare_records.enc2"))
                DataStore.encrypt(api.aesEncrypter, file, File(api.filesDir, api.userid+ "/my_records/tricare_records.enc"))
            } catch (e: java.lang.Exception) {
                // e.message may be null, and onPostExecute turns a null result into the generic
                // error text.
                return e.message
            }
            // Reached only when parsing and both encryptions finished without cancel or exception.
            if(xmlFile!!.lowercase(Locale.getDefault()).endsWith(".xml") && !xmlFile.lowercase(Locale.getDefault()).contains("tol_mock")){
                api.sharedPreferencesUtils.saveLastTricareFileImportedGlobal(xmlFile)
            }

            return "done"
        }

        /**
         * Cancellation goes through the companion flag instead. onPostExecute still runs after
         * such a cancel and reports "cancelled".
         */
        override fun onCancelled() {}

        override fun onPostExecute(result: String?) {
            // A null result leads to the generic failure message. Only "done" reaches onSuccess;
            // any other non-null result, including an exception message, reaches onFailure.
            if (result == "done") {
                simpleListener.onSuccess()
            } else if (result != null) {
                simpleListener.onFailure(ApiError(ApiError.UNKNOWN, result))
            } else {
                simpleListener.onFailure(ApiError(ApiError.UNKNOWN, "Error downloading Tricare record. Please try again."))
            }
        }
    }


    private enum class Type {
        TRICARE, VA
    }
    companion object {
        val TAG: String = Lh7Import::class.java.simpleName
        /**
         * Volatile because the main thread writes it and the worker thread reads it. It is shared
         * by every instance of the activity.
         */
        @Volatile private  var cancelled: Boolean = false
    }
}
