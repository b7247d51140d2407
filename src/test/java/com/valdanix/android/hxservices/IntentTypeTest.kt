/*
 * Checks that `Api.getIntentType` maps an incoming VIEW intent to the provider whose redirect URI
 * it carries. Each provider client on one `Api` is first given its redirect URI. A URI matching
 * none of them must yield NONE. Robolectric supplies working `Intent` and `Uri` classes, so each
 * URI is parsed as on a device.
 */
package com.valdanix.android.hxservices

import android.content.Intent
import android.net.Uri
import com.valdanix.android.hxservices.public_models.epic.EpicClientInfo
import com.valdanix.android.hxservices.public_models.humana.HumanaClientInfo
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo
import com.valdanix.android.hxservices.public_models.medicare.MedicareClientInfo
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A provider's redirect intent is routed to that provider's flow. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IntentTypeTest {

    /**
     * Builds a VIEW intent with the given URI, like one a browser hands back after a sign-in.
     */
    private fun intent(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun redirectsGoToTheirProvider() {
        // Every provider is configured before any check, so each assertion also shows that the
        // other providers' URIs do not claim the intent.
        val api = Api()
        api.vaApi.clientInfo = VaClientInfo("va", "s", "https://redirect.example/va")
        // `vaApi` is given both an https redirect in its client info and this mobile URI. The
        // assertion on `LIGHTHOUSE` uses the mobile one.
        api.vaApi.setLighthouseRedirectorMobileUri("recordsapp://info.records-app.example/va/auth/")
        api.medicareApi.clientInfo = MedicareClientInfo("cms", "s", "recordsapp://app-id.example/cms/auth/")
        // Here the redirect URI is set directly. The intent below adds a path segment after it and
        // still expects `TRICARE`.
        api.tricareApi.redirectUri = "recordsapp://tricare/"
        api.epicApi.setClientInfo(EpicClientInfo("epic", null, "openid", "https://redirect.example/epic"))
        api.humanaApi.clientInfo = HumanaClientInfo("hum", "s", "recordsapp://vendor.example/humana/auth")
        api.unitedHealthcareApi.setClientInfo(UnitedHealthcareClientInfo("uhc", "s", "https://redirect.example/uhc"))
        // As with `vaApi`, the `UNITEDHEALTHCARE` check uses this mobile URI, not the https
        // redirect in its client info.
        api.unitedHealthcareApi.setLighthouseRedirectorMobileUri("recordsapp://vendor.example/unitedhealthcare/auth")

        // The `code` and `state` query parameters after the configured URI do not stop the match.
        assertEquals(HxServices.Type.MEDICARE, api.getIntentType(intent("recordsapp://app-id.example/cms/auth/?code=1&state=2")))
        assertEquals(HxServices.Type.LIGHTHOUSE, api.getIntentType(intent("recordsapp://info.records-app.example/va/auth/?code=1")))
        assertEquals(HxServices.Type.TRICARE, api.getIntentType(intent("recordsapp://tricare/file")))
        // `epicApi` has no mobile redirector set, so its https redirect URI itself is what the
        // intent carries.
        assertEquals(HxServices.Type.EPIC, api.getIntentType(intent("https://redirect.example/epic?code=1")))
        assertEquals(HxServices.Type.HUMANA, api.getIntentType(intent("recordsapp://vendor.example/humana/auth?code=1")))
        assertEquals(HxServices.Type.UNITEDHEALTHCARE, api.getIntentType(intent("recordsapp://vendor.example/unitedhealthcare/auth?code=1")))
        // A URI that starts with none of the configured ones gives NONE.
        assertEquals(HxServices.Type.NONE, api.getIntentType(intent("https://elsewhere.example/x")))
    }
}
