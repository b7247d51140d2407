/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.ui.PlayerView (exoplayer2 is not served by
 * Maven Central). Called members only: a FrameLayout with a SurfaceView the player draws into. It
 * has no control bar, so the calls that show or hide its buttons change nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the player's video in this view. */
    public void setPlayer(Player player) {
        // A null player throws here, while ExoPlayer's PlayerView accepts null and detaches.
        player.setVideoSurfaceView(surfaceView);
    }

    public void setShowFastForwardButton(boolean showFastForwardButton) {
    }

    public void setShowNextButton(boolean showNextButton) {
    }
}
