/*
 * Builds a zzu message by chaining calls: each setter writes one field of the zzu held in zza and
 * marks it in the zze bit mask.
 */
package com.google.android.gms.internal.dtdi;

public final class zzt extends zzge implements zzhq {
    private zzt() {
        super(zzu.zzb);
    }

    public final zzt zza(int value) {
        // When zzb is true, zzt() runs and zzb is cleared before the field is written, so that
        // step runs once until zzb is set again.
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzu) this.zza).zze |= 1;
        ((zzu) this.zza).zzf = value;
        return this;
    }

    public final zzt zzb(boolean flag) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzu) this.zza).zze |= 2;
        ((zzu) this.zza).zzg = flag;
        return this;
    }

    zzt(zzs zzs) {
        super(zzu.zzb);
    }
}
