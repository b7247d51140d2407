/*
 * Implements DtdiClient on top of GoogleApi by turning each call into a TaskApiCall. Each call's
 * run step is built from the call's arguments and tagged with feature zzb and a per-method key.
 * Only zza goes through doRead, registerPayloadReceiver uses doRegisterEventListener, and the rest
 * use doWrite. The companion builds the Api descriptor that both constructors pass to GoogleApi.
 */
package com.google.android.gms.internal.dtdi

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.os.IBinder
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.Api.ApiOptions.NoOptions
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.RegistrationMethods
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.dtdi.analytics.CorrelationData
import com.google.android.gms.dtdi.core.ChannelInfo
import com.google.android.gms.dtdi.core.DeviceFilter
import com.google.android.gms.dtdi.core.DtdiClient
import com.google.android.gms.dtdi.core.OnPayloadReceivedCallback
import com.google.android.gms.dtdi.core.WakeUpRequest
import com.google.android.gms.tasks.Task

/**
 * A client implementation for the Dtdi API.
 */
class zzdl : GoogleApi<NoOptions>, DtdiClient {
    /**
     * The two constructors differ only in taking an Activity or a Context; both use the same Api,
     * no options and default settings.
     */
    constructor(activity: Activity): super(activity, zzd, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS)
    constructor(context: Context): super(context, zzd, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS)

    /**
     * Resolves with an IntentSender; the four arguments are captured in zzda, and
     * parentCorrelationData may be null.
     */
    override fun createDevicePickerIntent(
        deviceFilters: List<DeviceFilter>,
        allowMultipleDeviceSelection: Boolean,
        wakeupRequest: WakeUpRequest,
        parentCorrelationData: CorrelationData?
    ): Task<IntentSender> {
        return doWrite(
            TaskApiCall.builder<zzV, IntentSender>().run(
                zzda(
                    deviceFilters,
                    allowMultipleDeviceSelection,
                    wakeupRequest,
                    parentCorrelationData
                )
            )
                .setFeatures(com.google.android.gms.dtdi.zza.zzb)
                .setMethodKey(28301)
                .build()
        )
    }

    override fun sendPayload(
        channelInfo: ChannelInfo, token: IBinder, bytes: ByteArray
    ): Task<Void> {
        return doWrite(
            TaskApiCall.builder<zzV, Void>().run(zzdk(channelInfo, token, bytes))
                .setFeatures(com.google.android.gms.dtdi.zza.zzb)
                .setMethodKey(28302)
                .build()
        )
    }

    override fun registerPayloadReceiver(
        channelInfo: ChannelInfo,
        token: IBinder,
        onPayloadReceivedCallback: OnPayloadReceivedCallback
    ): Task<Void> {
        // The holder wraps the callback under the tag "payloadReceiverListener" and goes both to
        // the register step and to withHolder, so later unregistering finds it by its key.
        val holder = registerListener<OnPayloadReceivedCallback?>(
            onPayloadReceivedCallback, "payloadReceiverListener"
        )
        // Method key 28303 here matches the key zzdg passes to doUnregisterEventListener when the
        // channel closes.
        return doRegisterEventListener(
            RegistrationMethods.builder<zzV, OnPayloadReceivedCallback?>()
                .register(zzdh(channelInfo, token, holder, this))
                .unregister(zzdi.zza)
                .withHolder(holder)
                .setFeatures(com.google.android.gms.dtdi.zza.zzb)
                .setMethodKey(28303)
                .build()
        )
    }

    override fun closeConnection(
        channelInfo: ChannelInfo, token: IBinder, closeReason: String?
    ): Task<Void> {
        // closeReason may be null and is handed to zzcw as given.
        return doWrite(
            TaskApiCall.builder<zzV, Void>().run(
                zzcw(
                    channelInfo,
                    token,
                    closeReason
                )
            )
                .setFeatures(com.google.android.gms.dtdi.zza.zzb)
                .setMethodKey(28304)
                .build()
        )
    }

    override fun closeDevice(token: IBinder): Task<Void> {
        return doWrite(
            TaskApiCall.builder<zzV, Void>().run(zzcy(token)).setFeatures(com.google.android.gms.dtdi.zza.zzb)
                .setMethodKey(28307).build()
        )
    }

    /**
     * The only call sent through doRead; the returned task is typed Task<*> although the builder
     * declares Void.
     */
    override fun zza(request: com.google.android.gms.dtdi.core.zzj): Task<*> {
        return doRead(
            TaskApiCall.builder<zzV, Void>().run(zzdc(request)).setFeatures(com.google.android.gms.dtdi.zza.zzb)
                .setMethodKey(28306).build()
        )
    }

    companion object {
        /**
         * Companion properties initialize top to bottom, so zzb and zzc must stay above zzd, which
         * reads both; moved below, they would still be null when Api is constructed.
         */
        private val zzb: Api.ClientKey<zzV> = Api.ClientKey<zzV>()
        private val zzc = zzct()

        /** An {@code API} defing the Dtdi public API.  */
        private val zzd: Api<NoOptions> = Api("Dtdi.API", zzc, zzb)
    }
}
