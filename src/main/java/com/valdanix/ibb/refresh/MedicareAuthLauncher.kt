/*
 * Activity that runs the browser step of a PKCE OAuth authorization. On a plain launch, it creates
 * a random verifier, hashes it into an S256 challenge and opens the authorize page in a Custom
 * Tab. The redirect comes back either as a new intent or through a fresh onCreate.
 * handleOauthIntent then returns that intent to the caller with RESULT_OK and the verifier
 * attached. The verifier survives recreation through the saved instance state.
 */
package com.valdanix.ibb.refresh

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.LifecycleOwner

import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity

import java.security.MessageDigest
import java.security.SecureRandom

class MedicareAuthLauncher : BaseActivity(),
        LifecycleOwner {
    /**
     * Must stay the same from the challenge it produced until the redirect returns, because the
     * caller exchanges the code with it.
     */
    private var codeVerifier: String? = null
    private var codeChallenge: String? = null
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back is pressed... Finishing the activity
            setResult(RESULT_CANCELED, null)
            finish()
        }
    }

    private fun generateRandomCodeVerifier(entropySource: SecureRandom): String  {
        // 64 random bytes encode to well over the 43-character minimum that PKCE sets for a
        // verifier.
        val codeVerifier = ByteArray(64)
        entropySource.nextBytes(codeVerifier)
        return Base64.encodeToString(codeVerifier, PKCE_BASE64_ENCODE_SETTINGS)
    }


    enum class Provider {
        Lighthouse
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        api.trace("Medicare", "MedicareAuthLauncher onNewIntenet")
        handleOauthIntent(intent)


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored verifier means a browser login was already started, which stops the block
        // below from opening a second one.
        codeVerifier = savedInstanceState?.getString("code_verifier")
        api.trace("Lighthouse", "launching MedicareAuthLauncher")
        setContentView(R.layout.oauth_launcher)
        findViewById<View>(R.id.back).setOnClickListener {
            finish()
        }

        // where did we come from?
        // handle any returning from a redirect

        if (!handleOauthIntent(intent) && codeVerifier == null) {
            // no redirect to process; start a new one
            api.trace("Lighthouse", "MedicareAuthLauncher onCreate launching browser")
            api.trace("Medicare", "Launching cms authentication web authentication")


            // The challenge is the SHA-256 of the verifier's bytes, Base64-encoded with the same
            // settings as the verifier; this matches the S256 method declared in the query.
            codeVerifier = generateRandomCodeVerifier(SecureRandom())
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(codeVerifier!!.toByteArray(charset("ISO_8859_1")))
            codeChallenge = Base64.encodeToString(digest.digest(), PKCE_BASE64_ENCODE_SETTINGS)

            val uri = Uri.parse("https://api.bluebutton.cms.gov/v1/o/authorize/").buildUpon()
                    .appendQueryParameter("client_id", "CMS_CLIENT_ID_PLACEHOLDER")
                    .appendQueryParameter("code_challenge", codeChallenge)
                    .appendQueryParameter("code_challenge_method", "S256")
                    .appendQueryParameter("redirect_uri", "ibluebutton://com.valdanix.ibluebutton/cms/auth/")
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("state", "1928123798712876836126876123")
                    .build()
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(this, uri)
        }
        // Registered on every create path, including the one where a redirect was just handled and
        // finish() is already pending.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("code_verifier", codeVerifier)
    }

    private fun handleOauthIntent(intent: Intent): Boolean {
        api.trace("Medicare", "handleOauthIntent")
        // Returning false tells onCreate that this was a plain launch with no redirect URI to
        // forward.
        if (intent.data == null) {
            api.trace("Medicare", "handleOauthIntent intent.data is null")
            return false
        }
        intent.data ?: run { api.trace("Medicare", "uri is null"); finish(); return false }

        api.trace("Medicare", "sending data back to the app")
        // The verifier travels back on the redirect intent itself. It is null if the process
        // restarted without saved state before the redirect arrived.
        intent.putExtra("code_verifier", codeVerifier)
        setResult(RESULT_OK, intent)
        finish()
        return true
    }

    companion object {
        const val PKCE_BASE64_ENCODE_SETTINGS = 11
    }
}
