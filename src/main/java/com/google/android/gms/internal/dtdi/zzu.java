/*
 * Holds an int zzf, a boolean zzg and a bit mask zze that records which of them were set. A single
 * default instance zzb is registered at class load and seeds new builders.
 */
package com.google.android.gms.internal.dtdi;

public final class zzu extends zzgi implements zzhq {
    static final zzu zzb = new zzu();
    int zze;
    boolean zzg;
    int zzf;

    static {
        // Runs after zzb is assigned, because static initializers run in source order.
        zzgi.zzB(zzu.class, zzb);
    }

    private zzu() {
    }

    public static zzt zza() {
        return (zzt) zzb.zzr();
    }

    // Dispatches the message operations selected by the method code.
    @Override
    protected final Object zze(int i, Object obj, Object obj2) {
        // Codes are shifted down by one: code 1 gives byte 1, code 3 gives zzA's result for zzb
        // and objArr, code 4 a new empty zzu, code 5 a new builder, and code 6 zzb. Codes 2 and
        // any others give null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", ""};
                return zzA(zzb, "", objArr);
            case 3:
                return new zzu();
            case 4:
                return new zzt((zzs) null);
            case 5:
                return zzb;
            default:
                return null;
        }
    }
}
