/*
 * Shows a stored file's contents as text and lets the user share that file through a chooser.
 * onCreate passes the file named by the FILE_NAME intent extra, under the user's folder in the
 * api's files directory, to DataStore.getRawData on a background thread, then hands the built text
 * to the UI thread. onClick copies the same file into the external cache, shares it by a
 * FileProvider URI and records its name in mTempShare. When the chooser returns, the launcher's
 * callback deletes that cached copy.
 */
package com.valdanix.ibb

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import com.valdanix.iBlueButton.BuildConfig
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.common.BaseActivity
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

class RawViewerActivity : BaseActivity(), View.OnClickListener, LifecycleOwner {

    /**
     * Name of the copy placed in externalCacheDir for sharing; it stays null until a share is
     * prepared, so the callback deletes nothing before then.
     */
    var mTempShare: String? = null
    var SHARE = 0x13
    private lateinit var api: Api

    /**
     * Registered as a field initializer so the launcher exists before the activity starts; the
     * callback runs for any result code, including a cancelled chooser.
     */
    val shareActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data
        }
        mTempShare?.let {
            File(
                externalCacheDir,
                mTempShare
            ).delete()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.raw_viewer)
        api = (application as TheApplication).api
        val send: Button = findViewById<Button>(R.id.send)
        send.setOnClickListener(this)
        val dialog: ProgressDialog = ProgressDialog.show(
            this, "Loading",
            "Please wait...", true
        )
        // Reading runs off the main thread, and the dialog is dismissed through runOnUiThread on
        // both the success and the exception path.
        object : Thread() {
            @Override
            public override fun run() {
                try {
                    val `in`: ByteArrayInputStream = ByteArrayInputStream(
                        DataStore.getRawData(
                            api
                                .getAesEncrypter(),
                            this@RawViewerActivity,
                            File(
                                api
                                    .getFilesDir(), api.getUserid() + "/" + getIntent()
                                    .getStringExtra(HMContext.FILE_NAME)
                            )
                        )
                    )
                    val reader: BufferedReader = BufferedReader(
                        InputStreamReader(
                            `in`
                        )
                    )
                    val sb: StringBuilder = StringBuilder()
                    var line: String?
                    while ((reader.readLine().also { line = it }) != null) {
                        sb.append(line)
                        sb.append('\n')
                    }
                    reader.close()
                    `in`.close()
                    runOnUiThread(Runnable {
                        dialog.dismiss()
                        val tv: TextView = findViewById<TextView>(R.id.text)
                        tv.text = sb
                        sb.setLength(0)
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread(Runnable {
                        dialog.dismiss()
                    })
                }
            }
        }.start()
    }

    @Override
    override fun onClick(v: View) {
        val intent: Intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        val fn: String? = getIntent().getStringExtra(HMContext.FILE_NAME)
        try {
            // The copy goes to externalCacheDir/fn, the same path the share URI is built from
            // below; an IOException here skips setting mTempShare, so the callback has nothing to
            // delete.
            Util.copyEncryptedToCache(
                api.getAesEncrypter(), api.getUserid(), this, fn,
                externalCacheDir.toString() + "/" + fn
            )
            mTempShare = fn
            intent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this, BuildConfig.FILE_PATH_PROVIDER, File(externalCacheDir.toString() + "/" + fn))
            )
            // Grants the chosen app read access to the content URI for this share.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Personal Health Information")
            shareActivityForResult.launch(Intent.createChooser(intent, "Send file to.."))
        } catch (e: IOException) {
            e.printStackTrace()
            showMessage(
                "Error",
                "An error occured while preparing the file to be sent. Please try again later."
            )
        }
    }
}
