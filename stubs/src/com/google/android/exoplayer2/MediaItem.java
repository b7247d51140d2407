/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.MediaItem (exoplayer2 is not served by
 * Maven Central). Called members only.
 */
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    /** Where the media is loaded from. */
    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(Uri uri) {
        // A null uri gives a configuration holding null here; ExoPlayer's builder leaves
        // localConfiguration itself null.
        return new MediaItem(new LocalConfiguration(uri));
    }
}
