/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.util.Util (exoplayer2 is not served by
 * Maven Central). Called members only.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    /**
     * A fixed suffix in this stub, unlike ExoPlayer, which appends its actual library version
     * here.
     */
    private static final String LIBRARY_VERSION_SLASHY = "ExoPlayerLib/stand-in";

    /** "<applicationName>/<versionName> (Linux;Android <release>) ExoPlayerLib/<version>". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + LIBRARY_VERSION_SLASHY;
    }
}
