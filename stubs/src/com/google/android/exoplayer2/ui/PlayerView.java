/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.ui.PlayerView (exoplayer2 is not served by
 * Maven Central). Called members only: a FrameLayout with a SurfaceView the player draws into and a
 * row of controls (play/pause, fast forward 15 s, next item) built with plain Android widgets.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    /** How far the fast-forward button skips, as in ExoPlayer's default controls. */
    private static final long FAST_FORWARD_INCREMENT_MS = 15_000;

    private final SurfaceView surfaceView;
    private final Button playPauseButton;
    private final Button fastForwardButton;
    private final Button nextButton;
    private final Player.Listener playerListener = isPlaying -> updateControls();
    private Player player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        playPauseButton = new Button(context);
        playPauseButton.setOnClickListener(v -> {
            if (player == null) {
                return;
            }
            if (player.getPlayWhenReady()) {
                player.pause();
            } else {
                player.play();
            }
            updateControls();
        });
        fastForwardButton = new Button(context);
        fastForwardButton.setText("+15s");
        fastForwardButton.setOnClickListener(v -> {
            if (player == null) {
                return;
            }
            long target = player.getCurrentPosition() + FAST_FORWARD_INCREMENT_MS;
            long duration = player.getDuration();
            player.seekTo(duration == C.TIME_UNSET ? target : Math.min(target, duration));
        });
        nextButton = new Button(context);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> {
            if (player != null) {
                player.seekToNextMediaItem();
                updateControls();
            }
        });
        controls.addView(playPauseButton);
        controls.addView(fastForwardButton);
        controls.addView(nextButton);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        updateControls();
    }

    /** Shows the player's video in this view and drives it from the controls; null detaches. */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
            this.player.clearVideoSurfaceView(surfaceView);
        }
        this.player = player;
        if (player != null) {
            player.setVideoSurfaceView(surfaceView);
            player.addListener(playerListener);
        }
        updateControls();
    }

    public void setShowFastForwardButton(boolean showFastForwardButton) {
        fastForwardButton.setVisibility(showFastForwardButton ? View.VISIBLE : View.GONE);
    }

    public void setShowNextButton(boolean showNextButton) {
        nextButton.setVisibility(showNextButton ? View.VISIBLE : View.GONE);
    }

    private void updateControls() {
        boolean hasPlayer = player != null;
        playPauseButton.setText(hasPlayer && player.getPlayWhenReady() ? "Pause" : "Play");
        playPauseButton.setEnabled(hasPlayer);
        fastForwardButton.setEnabled(hasPlayer);
        nextButton.setEnabled(hasPlayer && player.hasNextMediaItem());
    }
}
