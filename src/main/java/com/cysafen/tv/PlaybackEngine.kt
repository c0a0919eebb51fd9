package com.cysafen.tv

import android.view.View

/**
 * A playback backend.
 */
interface PlaybackEngine {
    val name: String
    val view: View

    /**
     * Each call replaces any previous playback; startAtMs is ignored for live streams and when it
     * is not positive.
     */
    fun play(url: String, headers: Map<String, String>, live: Boolean, startAtMs: Long)
    fun pause()
    fun resume()
    fun seekTo(ms: Long)
    /**
     * stop also hides the view, while release leaves visibility alone; in ExoEngine play() works
     * again after either.
     */
    fun stop()
    fun release()

    /** Current playhead in ms (0 if idle/unknown). */
    fun positionMs(): Long
    /** Duration in ms, or 0 when unknown. */
    fun durationMs(): Long

    // Track selection. Ids are backend-specific opaque strings.
    fun setAudioTrack(id: String)
    fun setTextTrack(id: String)      // "" / empty id disables subtitles
    fun setSubtitleDelay(seconds: Double)
    fun setSpeed(rate: Float)
    fun setAspect(mode: String)       // fit | fill | stretch
}
