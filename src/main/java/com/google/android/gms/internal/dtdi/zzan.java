/*
 * Message that zzam fills; zze is the presence mask whose bits the builder sets. Strings start
 * empty and the three zzff fields start at zzff.zzb. zzb(byte[]) parses against the default
 * instance, and zze dispatches operation codes as the other messages here do.
 */
package com.google.android.gms.internal.dtdi;

public final class zzan extends zzgi implements zzhq {
    static final zzan zzb = new zzan();
    int zze;
    int zzh;
    int zzi;
    boolean zzm;
    private long zzn;
    zzu zzo;
    zzbv zzp;
    private zzal zzq;
    private zzac zzr;
    private zzbd zzs;
    private zzbt zzt;
    private zzax zzu;
    private zzbz zzv;
    String zzf = "";
    String zzg = "";
    zzff zzj = zzff.zzb;
    zzff zzk = zzff.zzb;
    zzff zzl = zzff.zzb;

    static {
        zzgi.zzB(zzan.class, zzb);
    }

    private zzan() {
    }

    /**
     * A zzgs thrown by zzgi.zzv reaches the caller; the result is cast because zzv returns the
     * base type.
     */
    public static zzan zzb(byte[] bytes) throws zzgs {
        return (zzan) zzgi.zzv(zzb, bytes);
    }

    @Override
    protected final Object zze(int operation, Object first, Object second) {
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // The field zzr hides the class of the same name here.
                return zzA(zzb, "", new Object[]{"", "", "", "", zzc.zza, "", "", "", "", "", "", "", "", "", "", "", "", "", "", com.google.android.gms.internal.dtdi.zzr.zza});
            case 3:
                return new zzan();
            case 4:
                return new zzam(null);
            case 5:
                return zzb;
            default:
                return null;
        }
    }
}
