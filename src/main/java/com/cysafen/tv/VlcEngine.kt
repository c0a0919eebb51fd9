/*
 * Plays streams through libVLC behind the PlaybackEngine interface. play builds a Media carrying
 * caching, user-agent and start-time options and hands it to the player. The event listener
 * registered in init turns player events into EngineListener callbacks for buffering, playing,
 * errors, the end of a stream, track lists and video size. The video layout is attached on the
 * first play and is shown by play and hidden by stop. release frees the player and then the LibVLC
 * instance it was built from, so no other method may be called afterwards.
 */
package com.cysafen.tv

import android.content.Context
import android.net.Uri
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Playback engine built on libVLC.
 */
class VlcEngine(context: Context, private val listener: EngineListener) : PlaybackEngine {

    override val name = "vlc"

    private val libVlc: LibVLC = LibVLC(
        context,
        arrayListOf("--http-reconnect", "--audio-time-stretch", "--no-stats")
    )
    private val player: MediaPlayer = MediaPlayer(libVlc)

    private val layout: VLCVideoLayout = VLCVideoLayout(context).apply {
        visibility = View.INVISIBLE
    }
    /**
     * Makes attachViews run only once across repeated play calls, and tells release whether
     * detachViews is needed.
     */
    private var attached = false

    init {
        player.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Buffering -> {
                    // Any buffering level below 100 reports buffering, and reaching 100 reports
                    // playing.
                    if (event.buffering < 100f) listener.onBuffering() else listener.onPlaying()
                }
                MediaPlayer.Event.Playing -> {
                    listener.onPlaying()
                    // Track lists are rebuilt whenever playback starts and whenever an elementary
                    // stream is added, removed or selected.
                    reportTracks()
                }
                MediaPlayer.Event.EncounteredError -> {
                    listener.onError("VLC could not play this stream", false)
                }
                MediaPlayer.Event.EndReached -> listener.onEnded()
                MediaPlayer.Event.ESAdded,
                MediaPlayer.Event.ESDeleted,
                MediaPlayer.Event.ESSelected -> reportTracks()
                MediaPlayer.Event.Vout -> reportVideoSize()
                else -> Unit
            }
        }
    }

    override val view: View get() = layout

    override fun play(url: String, headers: Map<String, String>, live: Boolean, startAtMs: Long) {
        if (!attached) {
            player.attachViews(layout, null, true, false)
            attached = true
        }
        val media = Media(libVlc, Uri.parse(url)).apply {
            setHWDecoderEnabled(true, false)
            // Live streams get 3000 ms of network cache and on-demand streams get 1500 ms.
            addOption(":network-caching=${if (live) 3000 else 1500}")
            // Of the headers map, only User-Agent is passed to VLC.
            headers["User-Agent"]?.let { addOption(":http-user-agent=$it") }
            // VLC takes the start time in seconds, so 90500 ms becomes 90.5. It is skipped for
            // live streams and for zero or negative values.
            if (startAtMs > 0 && !live) addOption(":start-time=${startAtMs / 1000.0}")
        }
        player.setMedia(media)
        // Releases this local handle once it has been given to the player.
        media.release()
        layout.visibility = View.VISIBLE
        player.play()
    }

    override fun pause() = player.pause()
    override fun resume() = player.play()
    override fun seekTo(ms: Long) { player.setTime(ms) }

    override fun stop() {
        player.stop()
        layout.visibility = View.INVISIBLE
    }

    override fun release() {
        player.stop()
        if (attached) player.detachViews()
        player.release()
        // The LibVLC instance is released last because the player was created from it.
        libVlc.release()
    }

    override fun positionMs(): Long = player.time
    override fun durationMs(): Long = player.length

    private fun reportVideoSize() {
        val vt = player.currentVideoTrack ?: return
        // Apply the sample aspect ratio to get the displayed width
        val sar =
            if (vt.sarNum > 0 && vt.sarDen > 0) vt.sarNum.toFloat() / vt.sarDen else 1f
        listener.onVideoSize((vt.width * sar).toInt(), vt.height)
    }

    private fun reportTracks() {
        val media = player.media ?: return
        val audio = JSONArray()
        val subs = JSONArray()
        try {
            for (i in 0 until media.trackCount) {
                val track = media.getTrack(i) ?: continue
                // The code "und" (any case) and a null language both become an empty string.
                val lang = track.language?.takeIf { !it.equals("und", true) } ?: ""
                val entry = JSONObject()
                    .put("id", track.id.toString())
                    .put("label", track.description?.trim().orEmpty())
                    .put("language", lang)
                when (track.type) {
                    IMedia.Track.Type.Audio -> audio.put(entry)
                    IMedia.Track.Type.Text -> subs.put(entry)
                    else -> Unit
                }
            }
        } finally {
            // Releases the media handle fetched above, even if reading the tracks throws.
            media.release()
        }
        // A negative track id means no track is selected, and it is reported as null.
        val selectedA = player.audioTrack.takeIf { it >= 0 }?.toString()
        val selectedS = player.spuTrack.takeIf { it >= 0 }?.toString()
        listener.onTracks(audio, subs, selectedA, selectedS)
    }

    override fun setAudioTrack(id: String) {
        // A non-numeric id is ignored and leaves the current audio track unchanged.
        id.toIntOrNull()?.let { player.setAudioTrack(it) }
    }

    override fun setTextTrack(id: String) {
        // A non-numeric id becomes -1, the same value reportTracks treats as no subtitle selected.
        player.setSpuTrack(id.toIntOrNull() ?: -1)
    }

    override fun setAspect(mode: String) {
        player.setVideoScale(
            when (mode) {
                "fill" -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                "stretch" -> MediaPlayer.ScaleType.SURFACE_FILL
                else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            }
        )
    }

    override fun setSpeed(rate: Float) { player.setRate(rate) }

    override fun setSubtitleDelay(seconds: Double) {
        // The delay is converted from seconds to microseconds, so 1.5 becomes 1500000.
        player.setSpuDelay((seconds * 1_000_000).toLong())
    }
}
