/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.SimpleExoPlayer (exoplayer2 is not served
 * by Maven Central): a Player backed by android.media.MediaPlayer. Called members only. As in
 * ExoPlayer, a load or playback error does not throw: it is logged, kept as the player error, and
 * the player goes back to idle.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private List<MediaItem> mediaItems = Collections.emptyList();
    private int currentIndex;
    /** prepare() was called and stop() or an error has not happened since. */
    private boolean active;
    /** The MediaPlayer has loaded the current item. */
    private boolean prepared;
    private boolean playWhenReady;
    private boolean lastIsPlaying;
    private Exception playerError;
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
            notifyIsPlayingChanged();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (hasNextMediaItem()) {
                seekToNextMediaItem();
            } else {
                notifyIsPlayingChanged();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new IOException("MediaPlayer error what=" + what + " extra=" + extra));
            return true;
        });
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        mediaItems = new ArrayList<>(Collections.singletonList(mediaItem));
        currentIndex = 0;
        if (active) {
            load();
        }
    }

    @Override
    public void prepare() {
        if (!active) {
            active = true;
            playerError = null;
            load();
        }
    }

    @Override
    public void play() {
        playWhenReady = true;
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        notifyIsPlayingChanged();
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        notifyIsPlayingChanged();
    }

    @Override
    public void stop() {
        active = false;
        prepared = false;
        mediaPlayer.reset();
        notifyIsPlayingChanged();
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** The error that sent the player back to idle, or null. */
    public Exception getPlayerError() {
        return playerError;
    }

    @Override
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) Math.max(0, Math.min(positionMs, Integer.MAX_VALUE)));
        }
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        if (!prepared) {
            return C.TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? C.TIME_UNSET : duration;
    }

    @Override
    public boolean hasNextMediaItem() {
        return currentIndex + 1 < mediaItems.size();
    }

    @Override
    public void seekToNextMediaItem() {
        if (hasNextMediaItem()) {
            currentIndex++;
            if (active) {
                load();
            }
        }
    }

    @Override
    public void setVideoSurfaceView(SurfaceView view) {
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceView = view;
        if (view == null) {
            mediaPlayer.setDisplay(null);
            return;
        }
        SurfaceHolder holder = view.getHolder();
        holder.addCallback(surfaceCallback);
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView view) {
        if (view != null && view == surfaceView) {
            setVideoSurfaceView(null);
        }
    }

    /** Loads the current item into the MediaPlayer; it starts once prepared if play was asked. */
    private void load() {
        prepared = false;
        mediaPlayer.reset();
        if (mediaItems.isEmpty()) {
            return;
        }
        try {
            mediaPlayer.setDataSource(context, mediaItems.get(currentIndex).localConfiguration.uri);
            if (surfaceView != null && surfaceView.getHolder().getSurface().isValid()) {
                mediaPlayer.setDisplay(surfaceView.getHolder());
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(e);
        }
        notifyIsPlayingChanged();
    }

    private void fail(Exception e) {
        Log.e(TAG, "Playback error", e);
        playerError = e;
        active = false;
        prepared = false;
        mediaPlayer.reset();
        notifyIsPlayingChanged();
    }

    private void notifyIsPlayingChanged() {
        boolean isPlaying = isPlaying();
        if (isPlaying != lastIsPlaying) {
            lastIsPlaying = isPlaying;
            for (Listener listener : listeners) {
                listener.onIsPlayingChanged(isPlaying);
            }
        }
    }
}
