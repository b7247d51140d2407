/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.Player (exoplayer2 is not served by Maven
 * Central). Only what the app's ExoPlayer screen and the PlayerView stand-in call.
 */
package com.google.android.exoplayer2;

import android.view.SurfaceView;

public interface Player {
    /** Replaces the playlist with the one item. */
    void setMediaItem(MediaItem mediaItem);

    /** Starts loading the current item. */
    void prepare();

    /** Plays as soon as the item is ready. */
    void play();

    void pause();

    /** Stops playback and unloads the item; prepare() loads it again. */
    void stop();

    boolean isPlaying();

    void setVideoSurfaceView(SurfaceView surfaceView);
}
