/*
 * Plays one fixed remote video full screen with ExoPlayer and ties the player's life to the
 * activity. onCreate builds the player, binds it to the layout's PlayerView and starts playback,
 * while onPause and onResume pause and restart it. The player is released either by the back-press
 * callback or by onDestroy. The player field is the shared state: the back handler clears it after
 * release, so a later onDestroy finds null and does not release it twice.
 */
package com.valdanix.ibb.player

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Util
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication

class ExoPlayer : AppCompatActivity(), LifecycleOwner {

    // variable
    private var theApplication: TheApplication? = null


    // player
    private var player: SimpleExoPlayer? = null

    // companions
    companion object {
        private const val BUFFER_SEGMENT_SIZE = 64 * 1024
        private const val BUFFER_SEGMENT_COUNT = 160
    }

    /**
     * Enabled from creation and registered in onCreate against this activity, so the dispatcher
     * calls it only while the activity is at least started. It replaces the default back
     * behaviour, so the finish() call here is what closes the screen.
     */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Handle the back button event
            if (player != null) {
                try {
                    player!!.stop()
                    player!!.release()
                    player = null
                } catch (e: Exception) {
                    // failures while stopping are ignored
                }
            }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exoplayer)
        theApplication = application as TheApplication
        var playerView = findViewById<PlayerView>(R.id.player_view)
        //prepare exoplayer
        val uri = Uri.parse("https://media.example/videos/intro-android-v1.mp4")
        player = SimpleExoPlayer.Builder(this).build()
        playerView.setShowFastForwardButton(true)
        playerView.setShowNextButton(false)
        playerView.setPlayer(player)
        val mediaItem = MediaItem.fromUri(uri)
        player!!.setMediaItem(mediaItem)
        // prepare() starts loading the item, and play() only sets playWhenReady, so playback
        // begins once enough of the video is buffered.
        player!!.prepare()
        player!!.play()

        onBackPressedDispatcher.addCallback(this,callback)
    }

    override fun onPause() {
        super.onPause()
        Log.d("pause", "pausing")
        val exoPlayer = player
        exoPlayer?.let {
            if (it.isPlaying) {
                it.pause()
            }
        }
    }

    /**
     * Calls play on every resume where the player is not playing. That includes the first resume
     * right after onCreate, if buffering has not finished yet.
     */
    override fun onResume() {
        super.onResume()
        Log.d("pause", "resume")
        val exoPlayer = player
        exoPlayer?.let {
            if (!it.isPlaying) {
                it.play()
            }
        }
    }

    /**
     * Runs after a back press too; by then player is already null and nothing is released again.
     */
    override fun onDestroy() {

        val mediaPlayer = player
        // This stops and releases the player; the reference is not cleared here.
        mediaPlayer?.let {
            try {
                it.stop()
            } catch (e: Exception) {
                // failures while stopping are ignored
            }
            it.release()
        }
        super.onDestroy()
    }


    private fun cache() {
        val userAgent = Util.getUserAgent(this, "iBlueButton")
        val bandwidthMeter = DefaultBandwidthMeter.Builder(applicationContext)
        val allocator = DefaultAllocator(true, BUFFER_SEGMENT_SIZE)
    }


}
