/*
 * Forwards payload and close events to a held OnPayloadReceivedCallback. On close, it removes the
 * registration that registerPayloadReceiver in zzdl made under method key 28303.
 */
package com.google.android.gms.internal.dtdi

import android.os.IBinder
import com.google.android.gms.common.api.internal.ListenerHolder
import com.google.android.gms.dtdi.core.OnPayloadReceivedCallback

class zzdg internal constructor(
    private val listenerHolder: ListenerHolder<OnPayloadReceivedCallback?>,
    private val zzb: zzdl
) : zzdv() {
    override fun zzc(channelName: String, token: IBinder, bytes: ByteArray) {
        listenerHolder.notifyListener(zzdf(channelName, token, bytes))
    }

    /**
     * The close notice goes out before unregistering, and a null listener key skips unregistering.
     */
    override fun zzb(s: String?) {
        listenerHolder.notifyListener(zzde(s))
        val listenerKey = listenerHolder.getListenerKey()
        // Unregister the listener once the channel is closed.
        if (listenerKey != null) {
            zzb.doUnregisterEventListener(listenerKey, 28303)
        }
    }
}
