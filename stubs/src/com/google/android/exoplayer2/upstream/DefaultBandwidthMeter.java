/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (exoplayer2
 * is not served by Maven Central). Called members only: its Builder's constructor.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {
    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context == null ? null : context.getApplicationContext();
        }
    }
}
