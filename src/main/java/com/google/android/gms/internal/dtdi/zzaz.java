/*
 * Message with presence mask zze and two ints, zzf and zzg, filled through the zzay builder. zza()
 * gets a builder from the default instance through zzr. In the table, entries 2 and 4 come from
 * zzn.zzc() and zzi.zzc().
 */
package com.google.android.gms.internal.dtdi;

public final class zzaz extends zzgi implements zzhq {
    static final zzaz zzb = new zzaz();
    int zze;
    int zzf;
    int zzg;

    static {
        zzgi.zzB(zzaz.class, zzb);
    }

    private zzaz() {
    }

    public static zzay zza() {
        return (zzay) zzb.zzr();
    }

    @Override
    protected final Object zze(int operation, Object first, Object second) {
        // Operation 1 gives byte 1, 3 the table, 4 a new instance, 5 a builder and 6 the default;
        // any other code gives null.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzA(zzb, "", new Object[]{"", "", zzn.zzc(), "", zzi.zzc()});
            case 3:
                return new zzaz();
            case 4:
                return new zzay(null);
            case 5:
                return zzb;
            default:
                return null;
        }
    }
}
