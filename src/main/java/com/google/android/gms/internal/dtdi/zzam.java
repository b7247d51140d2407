/*
 * Builder for zzan. Each setter first runs zzt if flag zzb is set, then writes one field of the
 * zzan held in zza, ORs a bit into its mask zze and returns this so calls chain. Bits: 1 zzf, 2
 * zzg, 4 zzh, 8 zzi, 16 zzj, 32 zzk, 64 zzl, 128 zzm, 512 zzo, 1024 zzp.
 */
package com.google.android.gms.internal.dtdi;

public final class zzam extends zzge implements zzhq {
    private zzam() {
        super(zzan.zzb);
    }

    public final zzam zza(zzu value) {
        // Clearing the flag after zzt means later setters skip that call until the flag is set
        // again.
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        // getClass() throws NullPointerException on null before anything is written, so the field
        // and the mask stay unchanged; the zzff setters have no such call.
        value.getClass();
        ((zzan) this.zza).zzo = value;
        ((zzan) this.zza).zze |= 512;
        return this;
    }

    public final zzam zzb(String value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        value.getClass();
        ((zzan) this.zza).zze |= 1;
        ((zzan) this.zza).zzf = value;
        return this;
    }

    public final zzam zzc(String value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        value.getClass();
        ((zzan) this.zza).zze |= 2;
        ((zzan) this.zza).zzg = value;
        return this;
    }

    public final zzam zzd(zzff value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzan) this.zza).zze |= 32;
        ((zzan) this.zza).zzk = value;
        return this;
    }

    public final zzam zze(zzff value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzan) this.zza).zze |= 64;
        ((zzan) this.zza).zzl = value;
        return this;
    }

    public final zzam zzf(boolean value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzan) this.zza).zze |= 128;
        ((zzan) this.zza).zzm = value;
        return this;
    }

    public final zzam zzg(zzff value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzan) this.zza).zze |= 16;
        ((zzan) this.zza).zzj = value;
        return this;
    }

    public final zzam zzh(zzbv value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        value.getClass();
        ((zzan) this.zza).zzp = value;
        ((zzan) this.zza).zze |= 1024;
        return this;
    }

    public final zzam zzi(int value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzan) this.zza).zzh = value - 1;
        ((zzan) this.zza).zze |= 4;
        return this;
    }

    public final zzam zzj(int value) {
        if (this.zzb) {
            zzt();
            this.zzb = false;
        }
        ((zzan) this.zza).zzi = value - 1;
        ((zzan) this.zza).zze |= 8;
        return this;
    }

    // Package-private constructor used by zzan.
    zzam(zzs unused) {
        super(zzan.zzb);
    }
}
