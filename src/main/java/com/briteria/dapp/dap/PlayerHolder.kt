package com.briteria.dapp.dap

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Owns a single non-repeating ExoPlayer built on the application context.
 */
class PlayerHolder(context: Context) {

    /**
     * Built on the application context so the player never holds an Activity. The owner must call
     * release().
     */
    val player: ExoPlayer = ExoPlayer.Builder(context.applicationContext).build().apply {
        repeatMode = Player.REPEAT_MODE_OFF
        playWhenReady = false
    }

    private var primedUri: String? = null

    /** Mirrors Media3's `isPlaying`, updated from the player's listener. */
    @Volatile
    var audiblePlayback: Boolean = false
        private set

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Marked @Volatile so reads from other threads see the latest value.
                audiblePlayback = isPlaying
            }
        })
    }

    /** Set the media item and prepare it silently (no autoplay); skipped if already primed and not idle. */
    fun prime(assetUri: String) {
        // An idle player (never prepared, or stopped after an error) must be prepared again, even
        // for the same URI.
        if (assetUri == primedUri && player.playbackState != Player.STATE_IDLE) return
        primedUri = assetUri
        player.setMediaItem(MediaItem.fromUri(assetUri))
        // Cleared explicitly so that re-priming a playing item leaves it paused.
        player.playWhenReady = false
        player.prepare()
    }

    /**
     * Start playback from the beginning, re-priming first if a different item is loaded or
     * the player is idle.
     */
    fun play(assetUri: String, muted: Boolean) {
        // Skipping prime when the same item is already loaded keeps the buffer instead of
        // reloading it.
        if (assetUri != primedUri || player.playbackState == Player.STATE_IDLE) {
            prime(assetUri)
        }
        // Muting sets the volume to 0 rather than pausing, so the position still advances.
        player.volume = if (muted) 0f else 1f
        player.seekTo(0L)
        player.playWhenReady = true
    }

    /** Seek back to the start and resume. */
    fun rewindAndPlay() {
        player.seekTo(0L)
        player.playWhenReady = true
    }

    fun pause() {
        player.playWhenReady = false
    }

    /** Releases the underlying player. */
    fun release() {
        player.release()
    }
}
