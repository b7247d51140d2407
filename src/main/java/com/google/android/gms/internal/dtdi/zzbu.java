/*
 * Builder for zzbv whose three setters write through zzbv's access methods rather than through
 * fields: zza takes a String, and zzb and zzc each take a long. Each setter runs zzt first if flag
 * zzb is set, clears the flag and returns this.
 */
package com.google.android.gms.internal.dtdi;

public final class zzbu extends zzge implements zzhq {
    private zzbu() {
        super(zzbv.zzb);
    }

    public final zzbu zza(String value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        zzbv.access$6300((zzbv) this.zza, value);
        return this;
    }

    public final zzbu zzb(long value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        zzbv.access$7000((zzbv) this.zza, value);
        return this;
    }

    public final zzbu zzc(long value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        zzbv.access$6900((zzbv) this.zza, value);
        return this;
    }

    // Package-private constructor used by zzbv.
    zzbu(zzs unused) {
        super(zzbv.zzb);
    }
}
