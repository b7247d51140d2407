/*
 * Builder for zzaz with two setters. Each runs zzt once if flag zzb is set, stores value.zza() and
 * sets mask bit 2 for zzg or bit 1 for zzf.
 */
package com.google.android.gms.internal.dtdi;

public final class zzay extends zzge implements zzhq {
    private zzay() {
        super(zzaz.zzb);
    }

    public final zzay zza(zzi value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzaz) this.zza).zzg = value.zza();
        ((zzaz) this.zza).zze |= 2;
        return this;
    }

    public final zzay zzb(zzn value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzaz) this.zza).zzf = value.zza();
        ((zzaz) this.zza).zze |= 1;
        return this;
    }

    // Package-private constructor used by zzaz.
    zzay(zzs unused) {
        super(zzaz.zzb);
    }
}
