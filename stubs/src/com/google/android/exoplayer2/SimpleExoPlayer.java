/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.SimpleExoPlayer (exoplayer2 is not served
 * by Maven Central): a Player backed by android.media.MediaPlayer. Called members only. As in
 * ExoPlayer, a load or playback error does not throw: it is logged and the player goes back to idle.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class SimpleExoPlayer implements Player {
    private static final String TAG = "SimpleExoPlayer";

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaItem mediaItem;
    /** prepare() was called and stop() or an error has not happened since. */
    private boolean active;
    /** The MediaPlayer has loaded the item. */
    private boolean prepared;
    private boolean playWhenReady;
    private SurfaceView surfaceView;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mediaPlayer.setDisplay(null);
        }
    };

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) {
                mp.start();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new IOException("MediaPlayer error what=" + what + " extra=" + extra));
            return true;
        });
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        if (active) {
            load();
        }
    }

    @Override
    public void prepare() {
        if (!active) {
            active = true;
            load();
        }
    }

    @Override
    public void play() {
        playWhenReady = true;
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        active = false;
        prepared = false;
        mediaPlayer.reset();
    }

    /** Frees the MediaPlayer; the player cannot be used again. */
    public void release() {
        active = false;
        prepared = false;
        mediaPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void setVideoSurfaceView(SurfaceView view) {
        surfaceView = view;
        // A null view throws here, while ExoPlayer accepts null and clears the surface. A
        // previously set view also keeps this callback, unlike in ExoPlayer.
        view.getHolder().addCallback(surfaceCallback);
        attachSurface();
    }

    /** Loads the item into the MediaPlayer; it starts once prepared if play was asked. */
    private void load() {
        prepared = false;
        mediaPlayer.reset();
        if (mediaItem == null) {
            return;
        }
        try {
            mediaPlayer.setDataSource(context, mediaItem.localConfiguration.uri);
            attachSurface();
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(e);
        }
    }

    /** Draws into the view's surface once it exists. */
    private void attachSurface() {
        if (surfaceView != null && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid()) {
            mediaPlayer.setDisplay(surfaceView.getHolder());
        }
    }

    private void fail(Exception e) {
        Log.e(TAG, "Playback error", e);
        active = false;
        prepared = false;
        mediaPlayer.reset();
    }
}
