/*
 * Shows a virus alert screen built from a VirusAlertData passed in the launching intent, and opens
 * its links in a Custom Tab. Each time the screen is shown, a counter kept per user and per alert
 * in shared preferences goes up by one. Tapping the understood button records the click time for
 * that alert, logs an analytics event and closes the screen. When the intent carries no alert
 * data, only an error event is logged and the activity finishes at once.
 */
package com.valdanix.ibb.summary.virus_alert

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent

import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.models.VirusAlertData

import org.joda.time.DateTime

class VirusAlertActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.virus_alert_dialog)
        val api = (application as TheApplication).api
        // The extra key must match the one the launcher uses; a missing extra or a different key
        // gives null and takes the error branch.
        val virusAlertData = intent.getParcelableExtra<VirusAlertData>("virus_alert_data")
        if (virusAlertData != null) {
            val urlBtn = findViewById<TextView>(R.id.url_btn)
            urlBtn.setOnClickListener {
                val uri: Uri = Uri.parse(virusAlertData.url)
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(this@VirusAlertActivity, uri)
            }
            val urlBtn2 = findViewById<TextView>(R.id.url2_btn)
            // The second link is shown only when both its text and its URL are non-empty; with
            // text but no URL, its visibility stays as the layout sets it.
            if (TextUtils.isEmpty(virusAlertData.linkText2).not()){
                if(TextUtils.isEmpty(virusAlertData.url2).not()){
                    urlBtn2.visibility = View.VISIBLE
                    urlBtn2.text = virusAlertData.linkText2
                    urlBtn2.setOnClickListener {
                        val uri: Uri = Uri.parse(virusAlertData.url2)
                        val customTabsIntent = CustomTabsIntent.Builder().build()
                        customTabsIntent.launchUrl(this@VirusAlertActivity, uri)
                    }
                }
            }else {
                urlBtn2.visibility = View.GONE
            }
            val title = findViewById<TextView>(R.id.title_tv)
            val subTitle = findViewById<TextView>(R.id.message_title_tv)
            val message = findViewById<TextView>(R.id.message)
            val understoodBtn = findViewById<View>(R.id.understood_btn)
            title.text = virusAlertData.title
            urlBtn.text = virusAlertData.linkText
            subTitle.text = virusAlertData.subTitle
            message.text = virusAlertData.text
            // Counted each time onCreate runs, not once per alert.
            api.sharedPreferencesUtils.incrementVirusAlertCount(api.userid, virusAlertData.id)
            understoodBtn.setOnClickListener { v: View? ->
                api.sharedPreferencesUtils.setVirusAlertClicked(DateTime.now().millis, virusAlertData.id)
                // Analytics failures are swallowed so they never stop finish() from closing the
                // screen.
                try {
                    val eventBundle = Bundle()
                    eventBundle.putString("virus_dialog_understood_event", "data is empty")
                    api.firebaseAnalytics.logEvent("virus_dialog_understood_event", eventBundle)
                } catch (_: Exception) {
                }
                finish()
            }
        } else {
            try {
                val eventBundle = Bundle()
                eventBundle.putString("virus_dialog_error_event", "data is empty")
                api.firebaseAnalytics.logEvent("virus_dialog_error_event", eventBundle)
            } catch (_: Exception) {
            }
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Zero for both animation resources turns off the enter and exit transitions as the screen
        // leaves.
        overridePendingTransition(0, 0) // prevent default transition animations
    }
}
