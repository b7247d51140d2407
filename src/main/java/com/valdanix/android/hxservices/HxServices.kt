/*
 * Provides a process-wide facade over one shared Api instance. The configuration setters write
 * into api or into one of its provider sub-APIs, and each returns this same singleton so calls can
 * be chained. The query methods and properties forward straight to api. Every member reads the
 * current api field, so the settings applied through the setters live on that instance. Assigning
 * a new Api to api leaves the earlier settings behind on the old one.
 */
package com.valdanix.android.hxservices

import android.app.Application
import android.content.Intent
import android.util.Log

import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.Transaction
import com.valdanix.android.hxservices.public_models.caresource.CareSourceClientInfo
import com.valdanix.android.hxservices.public_models.common.HxHealthData
import com.valdanix.android.hxservices.public_models.epic.EpicClientInfo
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersClientInfo
import com.valdanix.android.hxservices.public_models.hp.HpClientInfo
import com.valdanix.android.hxservices.public_models.humana.HumanaClientInfo
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo
import com.valdanix.android.hxservices.public_models.medicare.MedicareClientInfo
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo

object HxServices {

    /**
     * setApp stores the application here and also passes it to api; this field stays null until
     * setApp runs.
     */
    var application: Application? = null
    val TAG = HxServices::class.java.simpleName
    var api: Api = Api()


    /**
     * Returns HxServices, which is the same object as this, so it chains like the other setters.
     */
    fun setVerbose():HxServices{
        api.setVerbose()
        return HxServices
    }

    fun setEvenTrackingCallback(callback: EventTrackingCallback): HxServices {
        api.setEventTrackingCallback(callback)
        return this
    }



    fun clearCache(){
        api.clearCache()
    }

    fun setApp(application: Application): HxServices {
        HxServices.application = application
        api.setApp(application)
        return this
    }

    /**
     * The value goes to api.connectTimeout unchanged, with no range check here; its unit and
     * limits are whatever api applies.
     */
    fun setConnectionTimeout(timeout: Int): HxServices {
        api.connectTimeout = timeout
        return this
    }

    fun setReadTimeout(timeout: Int): HxServices {
        api.readTimeout = timeout

        return this
    }


    /**
     * Each provider setter below replaces the client info on that provider's sub-API held by api.
     * If a setter is called twice, only the last value is kept.
     */
    fun setEpicClientInfo(epicClientInfo: EpicClientInfo): HxServices {
        api.epicApi.clientInfo = epicClientInfo
        return this
    }

    fun setHpClientInfo(hpClientInfo: HpClientInfo): HxServices {
        api.hpApi.clientInfo = hpClientInfo
        return this
    }

    fun setCareSourceClientInfo(clientInfo: CareSourceClientInfo): HxServices {
        api.careSourceApi.clientInfo = clientInfo
        return this
    }

    fun setHealthPartnersClientInfo(healthPartnersClientInfo: HealthPartnersClientInfo): HxServices {
        api.healthPartnersApi.clientInfo = healthPartnersClientInfo
        return this
    }

    fun setUnitedHealthcareClientInfo(unitedHealthcareClientInfo: UnitedHealthcareClientInfo): HxServices {
        api.unitedHealthcareApi.clientInfo = unitedHealthcareClientInfo
        return this
    }

    fun setHumanaClientInfo(humanaClientInfo: HumanaClientInfo): HxServices {
        api.humanaApi.clientInfo = humanaClientInfo
        return this
    }

    fun allowWebParsing(): HxServices {
        api.allowWebParsing()
        return this
    }

    fun setVaClientInfo(clientInfo: VaClientInfo): HxServices {
        api.vaApi.clientInfo = clientInfo
        return this
    }

    fun setMedicareClientInfo(clientInfo: MedicareClientInfo): HxServices {
        api.medicareApi.clientInfo = clientInfo
        return this
    }

    fun setValdanixClientInfo(clientInfo: ValdanixClientInfo): HxServices {
        // The Valdanix client info goes on api itself, not on a sub-api like the other providers.
        api.clientInfo = clientInfo
        return this
    }

    /**
     * Tricare is configured by a redirect URI alone, set on api.tricareApi, rather than by a
     * client info object.
     */
    fun setTricareRedirectUri(redirectUri: String): HxServices {
        api.tricareApi.redirectUri = redirectUri
        return this
    }

    fun cancelAllRequests() {
        api.cancelRequests()
    }

    /**
     * These getters read through api on each access, so they reflect whatever api holds at that
     * moment.
     */
    val hpApi: HpApi
        get() = api.hpApi

    val medicareApi: MedicareApi
        get() = api.medicareApi

    val vaApi: VaApi
        get() = api.vaApi

    val careSourceApi: CareSourceApi
        get() = api.careSourceApi

    val unitedHealthcareApi: UnitedHealthcareApi
        get() = api.unitedHealthcareApi

    val epicApi: EpicApi
        get() = api.epicApi

    /**
     * Marked internal, so it is visible only within this module, unlike the other provider
     * getters.
     */
    internal val healthPartnersApi: HealthPartnersApi
        get() = api.healthPartnersApi

    val humanaApi: HumanaApi
        get() = api.humanaApi

    enum class HealthObjectTypes {
        condition, medication, allergy, procedure, observation, immunization
    }

    /**
     * The result is one of the Type values below, chosen by api.getIntentType from the intent.
     */
    fun getRedirectIntentType(intent: Intent): Type {
        return api.getIntentType(intent)
    }


    @Throws(HxException::class)
    fun getTransactionStatus(transaction: Transaction): Transaction {
        return api.getTransactionStatus(transaction)
    }

    fun updateAnnotations(existing: HxHealthData, newHealthData: HxHealthData) {
        api.updateAnnotations(existing, newHealthData)
    }

    @Throws(HxException::class)
    fun getTransactionData(transaction: Transaction): String {
        return api.getTransactionData(transaction)
    }


    enum class Type {
        NONE, LIGHTHOUSE, MEDICARE, TRICARE, EPIC, HUMANA, UNITEDHEALTHCARE
    }

    enum class ChunkType {
        CT_MEDICARE_EOB,
        CT_VA_LH_OBSERVATION,
        CT_VA_LH_DIAG_REPORT,
        CT_VA_LH_DIAG_ORDER,
        CT_VA_LH_MEDICATION_STATEMENT,
        CT_VA_LH_MEDICATION_ORDER,
        CT_VA_LH_MEDICATION_REFERENCE,
        CT_VA_LH_CONDITION,
        CT_VA_LH_ALLERGY,
        CT_VA_LH_IMM,
        CT_VA_LH_PROCEDURE,
        CT_EPIC_CONDITION,
        CT_CONDITION,

    }

    /**
     * Logs the message in chunks of at most 1000 characters.
     */
     fun log(message: String) {
        // Worked example: a 2500-character message gives chunk_count 2. The loop then runs i = 0,
        // 1, 2 and logs the ranges 0–1000, 1000–2000 and 2000–2500 at verbose level under TAG.
        val maxLogSize = 1000;
        val chunk_count: Int = message.length / maxLogSize;     // integer division

        for (i in 0..chunk_count) {
            // Clamps the end index to the message length, so the last, shorter chunk doesn't run
            // past the end of the string.
            val max = if((i + 1) * maxLogSize > message.length) message.length else (i + 1) * maxLogSize
            var chunk = message.substring(i * maxLogSize, max)
            Log.v(TAG, chunk)
        }
    }

    fun onDestroy(){

    }


}
