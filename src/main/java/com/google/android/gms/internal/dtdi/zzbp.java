/*
 * Message whose default instance zze is registered at class load; zzb holds a zzbn and the
 * constructor sets zzg from zzgi.zzw(). zze dispatches operation codes: 1 gives byte 1, 3 a
 * six-entry table with zzp.zza at entries 2 and 4, 4 a new instance, 5 a zzbo builder and 6 the
 * default.
 */
package com.google.android.gms.internal.dtdi;

public final class zzbp extends zzgi implements zzhq {
    private static final zzgo zzb = new zzbn();
    static final zzbp zze = new zzbp();
    private int zzf;
    private int zzh;
    private zzaz zzi;
    private zzgn zzg;

    static {
        zzgi.zzB(zzbp.class, zze);
    }

    private zzbp() {
        this.zzg = zzgi.zzw();
    }

    @Override
    protected final Object zze(int operation, Object first, Object second) {
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzA(zze, "", new Object[]{"", "", zzp.zza, "", zzp.zza, ""});
            case 3:
                return new zzbp();
            case 4:
                return new zzbo(null);
            case 5:
                return zze;
            default:
                return null;
        }
    }
}
