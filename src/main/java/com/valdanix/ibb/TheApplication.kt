/*
 * Builds the app's Api object when the process starts, then configures the HxServices SDK from
 * BuildConfig. That setup covers each source's client id, secret and redirect URI, the extra
 * mobile redirect URIs and verbose logging in debug builds. The Api must exist before the SDK
 * chain runs, because the chain registers it as the event callback. The api property cannot be
 * read before onCreate has assigned it. requestBackup lets other code notify Android's backup
 * service that data changed.
 */
package com.valdanix.ibb

import android.app.Application
import android.app.backup.BackupManager
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.caresource.CareSourceClientInfo
import com.valdanix.android.hxservices.public_models.epic.EpicClientInfo
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersClientInfo
import com.valdanix.android.hxservices.public_models.hp.HpClientInfo
import com.valdanix.android.hxservices.public_models.humana.HumanaClientInfo
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo
import com.valdanix.android.hxservices.public_models.medicare.MedicareClientInfo
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo
import com.valdanix.iBlueButton.BuildConfig
import com.valdanix.ibb.api.Api

/**
 * The application: holds the one process-wide app Api that every screen reaches through
 * getApi(), and configures the HxServices SDK from BuildConfig, which nothing else does.
 */
class TheApplication : Application() {

    /**
     * lateinit: reading this before onCreate assigns it throws
     * UninitializedPropertyAccessException. The private setter leaves onCreate as the only place
     * that assigns it.
     */
    lateinit var api: Api
        private set

    override fun onCreate() {
        super.onCreate()
        // Must run before the HxServices chain below, which passes this instance to
        // setEvenTrackingCallback.
        api = Api(this)
        // setApp starts a fluent chain in which each setter registers one source's client details
        // read from BuildConfig; one source is given null in place of a secret.
        HxServices.setApp(this)
            .setValdanixClientInfo(ValdanixClientInfo(BuildConfig.SDK_BUILD_SYSTEM, BuildConfig.HUM_APP_ID, BuildConfig.HUM_APP_SECRET))
            .setMedicareClientInfo(MedicareClientInfo(BuildConfig.CMS_CLIENT_ID, BuildConfig.CMS_CLIENT_SECRET, BuildConfig.CMS_OAUTH_REDIRECT_URI))
            .setHpClientInfo(HpClientInfo(BuildConfig.CMS_CLIENT_ID, BuildConfig.CMS_CLIENT_SECRET, BuildConfig.CMS_OAUTH_REDIRECT_URI))
            .setVaClientInfo(VaClientInfo(BuildConfig.VA_CLIENT_ID, BuildConfig.VA_CLIENT_SECRET, BuildConfig.VA_LIGHTHOUSE_REDIRECTOR))
            .setEpicClientInfo(EpicClientInfo(BuildConfig.EPIC_CLIENT_ID, null, BuildConfig.EPIC_SCOPE, BuildConfig.EPIC_REDIRECT_URI))
            .setCareSourceClientInfo(CareSourceClientInfo(BuildConfig.CARESOURCE_CLIENT_ID, BuildConfig.CARESOURCE_REDIRECTOR))
            .setHealthPartnersClientInfo(HealthPartnersClientInfo(BuildConfig.HEALTH_PARTNERS_CLIENT_ID, BuildConfig.HEALTH_PARTNERS_CLIENT_SECRET, BuildConfig.HEALTH_PARTNERS_REDIRECTOR))
            .setUnitedHealthcareClientInfo(UnitedHealthcareClientInfo(BuildConfig.UNITEDHEALTHCARE_CLIENT_ID, BuildConfig.UNITEDHEALTHCARE_CLIENT_SECRET, BuildConfig.UNITEDHEALTHCARE_REDIRECTOR))
            .setHumanaClientInfo(HumanaClientInfo(BuildConfig.HUMANA_CLIENT_ID, BuildConfig.HUMANA_CLIENT_SECRET, BuildConfig.HUMANA_REDIRECTOR))
            .setTricareRedirectUri(BuildConfig.TRICARE_ONLINE_WEB)
            // SDK events go into the app's own trace log.
            .setEvenTrackingCallback(api)
        // Redirects that come back to the app through the web bouncers end on these app URIs.
        HxServices.vaApi.setLighthouseRedirectorMobileUri(BuildConfig.VA_OAUTH_REDIRECT_URI)
        // These two get the same redirector values already given to their client info objects
        // above.
        HxServices.unitedHealthcareApi.setLighthouseRedirectorMobileUri(BuildConfig.UNITEDHEALTHCARE_REDIRECTOR)
        HxServices.careSourceApi.setLighthouseRedirectorMobileUri(BuildConfig.CARESOURCE_REDIRECTOR)
        // Verbose SDK output is switched on only in debug builds.
        if (BuildConfig.DEBUG) {
            HxServices.setVerbose()
        }
    }

    /** Tells Android Backup that the profiles changed. */
    fun requestBackup() {
        // dataChanged only marks the app's data as changed; the system runs the backup later, on
        // its own schedule.
        BackupManager(this).dataChanged()
    }
}
