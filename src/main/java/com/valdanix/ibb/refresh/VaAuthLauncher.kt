/*
 * An activity that runs an OAuth authorization in a Custom Tab and hands the redirect back to its
 * caller. On a first creation with no redirect data, it builds the authorization Uri through
 * HxServices.vaApi and opens it. When a redirect arrives, either in the launch intent or through
 * onNewIntent on a running instance, handleOauthIntent returns that intent with RESULT_OK and
 * finishes; back navigation returns RESULT_CANCELED.
 */
package com.valdanix.ibb.refresh

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.LifecycleOwner
import com.valdanix.android.hxservices.HxServices
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity

class VaAuthLauncher : BaseActivity(), LifecycleOwner  {

    /**
     * The callback is enabled from creation, so it replaces the default back behaviour with an
     * explicit cancel result.
     */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            setResult(RESULT_CANCELED, null)
            finish()
        }
    }

    // handles the OAuth redirect when the activity is already running
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        api.trace("Lighthouse", "VaAuthLauncher onNewIntent")
        handleOauthIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api.trace("Lighthouse", "launching VaAuthLauncher")
        setContentView(R.layout.oauth_launcher)
        // This finishes without setting a result, so the caller receives the default
        // RESULT_CANCELED.
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        api.trace("Lighthouse", "In onCreate testing handleOauthIntent()")

        // A redirect in the launch intent is returned at once; otherwise the browser opens the
        // authorization page on a first launch.
        if(!handleOauthIntent(intent) && savedInstanceState == null){
            // no redirect data yet, so open the authorization page in the browser
            api.trace("Lighthouse", "VaAuthLauncher onCreate launching browser")

            // Builds the authorization Uri from the given client string and a space-separated
            // scope list, which includes offline_access.
            val uri: Uri = HxServices.vaApi.createOauthIntentBuilder(
                "zxctrabcdfffhhhhqqqreeesrr",
                "openid profile email patient/Patient.read launch/patient patient/Condition.read patient/AllergyIntolerance.read patient/DiagnosticReport.read patient/Immunization.read patient/MedicationOrder.read patient/Medication.read patient/MedicationStatement.read patient/Observation.read patient/Procedure.read offline_access"
            )

            val customTabIntent: CustomTabsIntent = CustomTabsIntent.Builder().build()
            // The activity stays beneath the tab, so a redirect delivered to this instance arrives
            // through onNewIntent.
            customTabIntent.launchUrl(this@VaAuthLauncher, uri)
        }

        // Bound to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Returns true only when the intent carries data; that whole intent becomes the result and the
     * activity finishes, while false leaves the activity open.
     */
    private fun handleOauthIntent(intent: Intent) : Boolean {
        api.trace("Lighthouse", "handleOauthIntent")
        if (intent.data == null) {
            api.trace("Lighthouse", "handleOauthIntent intent.data is null")
            return false
        }
        var uri = intent.data
        if (uri == null) {
            api.trace("Lighthouse", "uri is null")
            finish()
            return false
        }
        api.trace("Lighthouse", "sending data back to the app")
        setResult(RESULT_OK, intent)
        finish()
        return true
    }

     enum class Provider {
        Lighthouse
    }
}
