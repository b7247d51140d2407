/*
 * Stand-in for com.google.firebase:firebase-analytics (Google's analytics service is not rebuilt
 * here). Called members only: each logged event is written to Logcat under the tag "FA".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static volatile FirebaseAnalytics sInstance;

    private final String mPackageName;

    private FirebaseAnalytics(Context context) {
        mPackageName = context.getApplicationContext().getPackageName();
    }

    /** The one instance of the application. */
    public static FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (sInstance == null) {
                    sInstance = new FirebaseAnalytics(context);
                }
            }
        }
        return sInstance;
    }

    /** Logs an event with its parameters (the bundle may be null). */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder("Logging event: app=").append(mPackageName)
                .append(", name=").append(name).append(", params={");
        if (params != null) {
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    line.append(", ");
                }
                line.append(key).append('=').append(params.get(key));
                first = false;
            }
        }
        // Only Logcat gets the event, while Firebase Analytics also queues it for upload.
        Log.i(TAG, line.append('}').toString());
    }
}
