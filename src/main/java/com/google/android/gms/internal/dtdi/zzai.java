/*
 * Message type with a default instance that the static block registers. zze dispatches on an
 * operation code to return a marker byte, a field table, a new instance, a zzah builder or the
 * default instance. The constructor sets zzm from zzgi.zzw().
 */
package com.google.android.gms.internal.dtdi;

public final class zzai extends zzgi implements zzhq {
    private static final zzgo zzb = new zzag();
    static final zzai zze = new zzai();
    private int zzf;
    private zzaz zzg;
    private int zzh;
    private int zzi;
    private zzfs zzj;
    private zzfs zzk;
    private int zzl;
    private int zzn;
    private zzgn zzm;

    static {
        zzgi.zzB(zzai.class, zze);
    }

    private zzai() {
        this.zzm = zzgi.zzw();
    }

    @Override
    protected final Object zze(int operation, Object first, Object second) {
        // Subtracting one makes the cases zero-based, so operation 1 gives byte 1; operation 2 and
        // any unlisted code fall to default and return null.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Twelve entries are passed with the default instance to zzA. Entries 7 and 9 are
                // zzk.zza, entry 11 is zzj.zza, and the rest are empty strings.
                Object[] objects = new Object[12];
                objects[0] = "";
                objects[1] = "";
                objects[2] = "";
                objects[3] = "";
                objects[4] = "";
                objects[5] = "";
                objects[6] = "";
                // The fields zzj and zzk hide the classes of the same name here.
                objects[7] = com.google.android.gms.internal.dtdi.zzk.zza;
                objects[8] = "";
                objects[9] = com.google.android.gms.internal.dtdi.zzk.zza;
                objects[10] = "";
                objects[11] = com.google.android.gms.internal.dtdi.zzj.zza;
                return zzA(zze, "", objects);
            case 3:
                return new zzai();
            case 4:
                return new zzah(null);
            case 5:
                return zze;
            default:
                return null;
        }
    }
}
