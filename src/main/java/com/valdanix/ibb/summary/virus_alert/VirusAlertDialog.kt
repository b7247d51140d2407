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
import v1.UrlClickListener
import w1.BaseActivity
import b3.DismissClickListener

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
        val api = ibb.api()

        intent.getParcelableExtra<VirusAlertData>("virus_alert_data")?.run {
            findViewById<TextView>(R.id.url_btn).apply {
                setOnClickListener(UrlClickListener(this@run, this@VirusAlertDialog, 7))
            }
            findViewById<TextView>(R.id.title_tv).text = this@run.title
            findViewById<TextView>(R.id.url_btn).text = this@run.linkText
            findViewById<TextView>(R.id.message_title_tv).text = this@run.subTitle
            findViewById<TextView>(R.id.message).text = this@run.text

            /**
             * save VirusAlertData.id in VirusPref.viruses array
             */
            val virusId = id
            api.preferenceStore.run {
                // With no signed-in user nothing is recorded, though the dialog still shows.
                api.userId?.let {
                    val defaultPref = VirusPref(it, ArrayList())
                    // Preferences are keyed per user; with no stored value the default serializes
                    // to an empty list, so the first alert creates the entry.
                    val stored = preferences.getString(
                            android.support.v4.media.a_2.k(it, "_", "key_virus_pref"),
                            Gson().toJson(defaultPref, VirusPref::class.java)
                    )
                    val virusPref = Gson().fromJson(stored, VirusPref::class.java)
                    // A stored entry matches by contains/indexOf on a probe with timestamp 0 and
                    // count 0, so this only finds it if Virus equality looks at the id alone.
                    if (virusPref.viruses.contains(Virus(virusId, 0L, 0))) { // already shown: bump its count
                        val indexOf = virusPref.viruses.indexOf(Virus(virusId, 0L, 0))
                        virusPref.viruses[indexOf].count++
                    } else {
                        // A first showing records the current time in milliseconds and starts the
                        // count at 1.
                        virusPref.viruses.add(Virus(virusId, DateTime.now().millis, 1))
                    }
                    val editor = preferences.edit()
                    editor.putString(
                            android.support.v4.media.a_2.k(it, "_", "key_virus_pref"),
                            Gson().toJson(virusPref, VirusPref::class.java)
                    )
                    // commit writes synchronously, so the bumped count is on disk before the user
                    // can dismiss.
                    editor.commit()
                }
            }
            findViewById<View>(R.id.understood_btn).setOnClickListener(
                    DismissClickListener(api, this@run, this@VirusAlertDialog, 2)
            )
        } ?: run {
            // Missing extra data is logged and the activity closes; an analytics failure is
            // swallowed so finish still runs.
            try {
                val bundle = Bundle()
                bundle.putString("virus_dialog_error_event", "data is empty")
                api.analytics.logEvent("virus_dialog_error_event", bundle)
            } catch (e: java.lang.Exception) {
            }
            finish()
        }
        // Touching outside does not close it; only the understood button dismisses.
        setFinishOnTouchOutside(false)
    }

    override fun onPause() {
        super.onPause()
        // Zero animations suppress the exit transition.
        overridePendingTransition(0, 0)
    }
}
