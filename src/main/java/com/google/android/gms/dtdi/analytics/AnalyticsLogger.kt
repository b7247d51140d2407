/*
 * Builds one analytics record per event and hands its delivery to a listener on the
 * logging-configuration task. The static zza casts the log creator's output to a zzam builder and
 * fills in client info, the user type code and correlation identifiers. When a BatteryManager was
 * found at construction, it also adds battery level and charging state, then lets zzf_2 add its
 * part. zze and zzf_2 are set once in init and only read afterwards.
 */
package com.google.android.gms.dtdi.analytics

import android.content.Context
import android.os.BatteryManager
import com.google.android.gms.internal.dtdi.zzam
import com.google.android.gms.internal.dtdi.zzan
import com.google.android.gms.internal.dtdi.zzu
import java.util.regex.Pattern

/**
 * Logs events as protos built by a log creator, once the logging configuration from the given
 * [LoggingConfigurationStrategy] is available.
 */
class AnalyticsLogger<LogProtoT : Any> private constructor(
    context: Context,
    private val logCreator: Function1<LogProtoT, zzan>,
    private val zzc: LoggingConfigurationStrategy,
    private val zzd_2: LoggerTransport,
    private val zzg: Int
) {

    /**
     * The user type for the logs.
     */
    enum class AnalyticsUserType(private val zzb: Int) {
        /**
         * Each constant carries the integer that create stores as zzg and zza writes into every
         * record through zzj.
         */
        USER_TYPE_UNKNOWN(1),
        USER_TYPE_PROD(2),
        USER_TYPE_MOBLY(3),
        USER_TYPE_TESTER(4);

        fun zza(): Int {
            return zzb
        }
    }

    /**
     * Null when the device gives no BatteryManager service; zza then leaves out the battery and
     * charging data.
     */
    private val zze: zzd?
    private val zzf_2: zzd

    init {
        val batteryManager = context.getSystemService(BatteryManager::class.java)
        zze = if (batteryManager == null) {
            null
        } else {
            zzb(batteryManager)
        }
        zzf_2 = zzc(context)
    }

    fun log(
        event: LogProtoT,
        correlationData: CorrelationData,
        clientInfo: ClientInfo?
    ) {
        // Nothing is built here. The event, correlation data and client info go into a listener
        // that runs only once the configuration task completes, and a failure of that task goes to
        // zzf.zza.
        zzc.loggingConfiguration.addOnCompleteListener(zze(this, event, correlationData, clientInfo))
            .addOnFailureListener(zzf.zza)
    }

    companion object {
        /** Dtdi Log Source  */
        const val DTDI_LOG_SOURCE: String = "DTDI"

        // Matches "(<digits>-<text>" with an optional "eng-" prefix after the parenthesis.
        private val zza: Pattern = Pattern.compile("\\((?:eng-)?(\\d+)-(.+?)[-)$]")

        /**
         * Wraps the byte-array log creator with zza before constructing, and keeps only the user
         * type's integer code.
         */
        fun <T : Any> create(
            context: Context,
            logCreator: Function1<T, ByteArray>,
            loggingConfigurationStrategy: LoggingConfigurationStrategy,
            loggerTransport: LoggerTransport,
            userType: AnalyticsUserType
        ): AnalyticsLogger<T> {
            return AnalyticsLogger(
                context,
                zza(logCreator),
                loggingConfigurationStrategy,
                loggerTransport,
                userType.zza()
            )
        }

        @JvmStatic
        fun <T : Any> zza(
            logger: AnalyticsLogger<T>,
            logProto: T,
            correlationData: CorrelationData,
            clientInfo: ClientInfo?
        ): zzan {
            val builder = logger.logCreator(logProto).zzt() as zzam
            if (clientInfo != null) {
                builder.zzb(clientInfo.clientPackageName)
                builder.zzc(clientInfo.clientPackageVersion)
                val buildType = com.google.android.gms.internal.dtdi.zzd.zza(clientInfo.clientPackageBuildType)
                // Only a nonzero result of the conversion is written; 0 leaves the build type
                // unset.
                if (buildType != 0) {
                    builder.zzi(buildType)
                }
            }
            builder.zzj(logger.zzg)
            val correlationIds = correlationData.identifiers
            // The parent correlation id is optional and written only when present, while the id,
            // ephemeral device id and regenerated flag below are always set.
            correlationIds.parentCorrelationId?.let {
                builder.zzg(it.toByteString())
            }
            builder.zzd(correlationIds.correlationId.toByteString())
            builder.zze(correlationIds.ephemeralDeviceId.toByteString())
            builder.zzf(correlationIds.regenerated)
            val helper = logger.zze
            if (helper != null) {
                val manager = (helper as zzb).zza
                val buildPropertyInfo = zzu.zza()
                buildPropertyInfo.zza(manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))

                val isCharging = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
                // Charging, full and not charging all count as connected, while discharging or
                // unknown gives false. For example, BATTERY_STATUS_FULL yields true.
                val isConnected = isCharging == BatteryManager.BATTERY_STATUS_CHARGING ||
                        isCharging == BatteryManager.BATTERY_STATUS_FULL ||
                        isCharging == BatteryManager.BATTERY_STATUS_NOT_CHARGING

                buildPropertyInfo.zzb(isConnected)

                val deviceInfo = buildPropertyInfo.zzp() as zzu
                builder.zza(deviceInfo)
            }
            (logger.zzf_2 as zzc).zza(builder, clientInfo)
            return builder.zzp() as zzan
        }

        /**
         * Gives code outside the class access to the private transport.
         */
        @JvmStatic
        fun zzb(logger: AnalyticsLogger<*>): LoggerTransport {
            return logger.zzd_2
        }

        /**
         * Gives access to the compiled pattern, which is built once with the companion object.
         */
        @JvmStatic
        fun zzc(): Pattern {
            return zza
        }
    }
}
