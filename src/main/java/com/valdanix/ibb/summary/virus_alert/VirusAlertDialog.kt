/*
 * Shows a virus alert screen filled from a VirusAlertData intent extra, keeps a per-user record in
 * shared preferences of how often each alert id was shown, and closes when the user confirms. When
 * the extra is absent, it logs an analytics error event and finishes at once. The record is a
 * JSON-serialized VirusPref under a key built from the user id, and it is read, updated and
 * written back during onCreate.
 */
package com.valdanix.ibb.summary.virus_alert

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.models.Virus
import com.valdanix.ibb.models.VirusAlertData
import com.valdanix.ibb.models.VirusPref
import org.joda.time.DateTime
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.valdanix.ibb.common.BaseActivity

class VirusAlertDialog : BaseActivity() {

    companion object {
        const val DEFAULT_RESULT_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.virus_alert_dialog)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val ibb = application as TheApplication
        val api = ibb.api

        intent.getParcelableExtra<VirusAlertData>("virus_alert_data")?.run {
            findViewById<TextView>(R.id.url_btn).apply {
                // this@run is the VirusAlertData, not the TextView that apply receives, so the
                // link opens that alert's url in a custom tab.
                setOnClickListener { CustomTabsIntent.Builder().build().launchUrl(this@VirusAlertDialog, Uri.parse(this@run.url)) }
            }
            findViewById<TextView>(R.id.title_tv).text = this@run.title
            findViewById<TextView>(R.id.url_btn).text = this@run.linkText
            findViewById<TextView>(R.id.message_title_tv).text = this@run.subTitle
            findViewById<TextView>(R.id.message).text = this@run.text

            /**
             * save VirusAlertData.id in VirusPref.viruses array
             */
            val virusId = id
            api.sharedPreferencesUtils.run {
                // Nothing is recorded when there is no user id.
                api.userId?.let {
                    val defaultPref = VirusPref(it, ArrayList())
                    // With no stored record, the default is an empty VirusPref serialized to JSON,
                    // so the parse below handles both cases the same way.
                    val stored = sharedPreferences.getString(
                            it + "_" + "key_virus_pref",
                            Gson().toJson(defaultPref, VirusPref::class.java)
                    )
                    val virusPref = Gson().fromJson(stored, VirusPref::class.java)
                    if (virusPref.viruses.contains(Virus(virusId, 0L, 0))) { // already shown: bump its count
                        val indexOf = virusPref.viruses.indexOf(Virus(virusId, 0L, 0))
                        virusPref.viruses[indexOf].count++
                    } else {
                        // A first showing stores the current time in milliseconds with a count of
                        // 1.
                        virusPref.viruses.add(Virus(virusId, DateTime.now().millis, 1))
                    }
                    val editor = sharedPreferences.edit()
                    editor.putString(
                            it + "_" + "key_virus_pref",
                            Gson().toJson(virusPref, VirusPref::class.java)
                    )
                    // commit writes synchronously, so the updated record is saved before the user
                    // can press the button.
                    editor.commit()
                }
            }
            findViewById<View>(R.id.understood_btn).setOnClickListener {
                api.sharedPreferencesUtils.setVirusAlertClicked(DateTime.now().millis, this@run.id)
                // Analytics failures are swallowed so that finish() is still reached.
                try {
                    val eventBundle = Bundle()
                    eventBundle.putString("virus_dialog_understood_event", "data is empty")
                    api.firebaseAnalytics.logEvent("virus_dialog_understood_event", eventBundle)
                } catch (_: Exception) {
                }
                finish()
            }
        } ?: run {
            try {
                val bundle = Bundle()
                bundle.putString("virus_dialog_error_event", "data is empty")
                api.firebaseAnalytics.logEvent("virus_dialog_error_event", bundle)
            } catch (e: java.lang.Exception) {
            }
            finish()
        }
        // Touches outside the dialog window do not close it.
        setFinishOnTouchOutside(false)
    }

    override fun onPause() {
        super.onPause()
        // Passing zero for both animations turns off the transition when the screen pauses.
        overridePendingTransition(0, 0)
    }
}
