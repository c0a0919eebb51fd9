/*
 * Plays media through a Media3 ExoPlayer shown in one reusable PlayerView, and forwards playback
 * state, errors, video size and track lists to the EngineListener. Each play() discards any
 * previous player and builds a new one whose HTTP requests carry the caller's headers.
 * reportTracks gives out "group:track" ids taken from the player's track groups, and selectTrack
 * parses those ids back against the current tracks. Until play() is first called, and again after
 * stop() or release(), player is null and the control methods do nothing.
 */
package com.cysafen.tv

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media3 playback backend. Reports codec/container failures as `unsupported`.
 * Enables extension renderers so an extension decoder, if present, can decode
 * codecs the device can't decode natively.
 */
class ExoEngine(
    private val context: Context,
    private val listener: EngineListener,
) : PlaybackEngine {

    override val name = "exo"

    /**
     * Built once and kept for the engine's lifetime; each new player is attached to it and
     * detached again on release. It has no built-in controls.
     */
    private val playerView: PlayerView = PlayerView(context).apply {
        useController = false
        setBackgroundColor(Color.BLACK)
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    /**
     * Null whenever there is no active playback; every control call goes through a safe call, so
     * it does nothing in that state.
     */
    private var player: ExoPlayer? = null

    // Enable extension renderers so codecs the device can't decode natively
    // still play when an extension decoder is available.
    private val renderers: DefaultRenderersFactory =
        DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)  // fall back to another decoder when one fails to initialise
    /**
     * Tracks can change several times during one playback, so this flag limits the
     * unsupported-format error to one per play() call; play() resets it.
     */
    private var reportedUnsupported = false

    override val view: View get() = playerView

    override fun play(
        url: String, headers: Map<String, String>,
        live: Boolean, startAtMs: Long,
    ) {
        // Releases the old player first, so at most one player exists and the view is never
        // attached to a released one.
        releasePlayer()
        reportedUnsupported = false
        val dsFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
            .apply {
                // Header names are matched exactly: "User-Agent" goes to setUserAgent, and all
                // other headers become default request properties. For example, {User-Agent: A,
                // Referer: B} sends user agent A with Referer B. A lowercase "user-agent" key
                // lands in the property map instead.
                headers["User-Agent"]?.let { setUserAgent(it) }
                val rest = headers.filterKeys { it != "User-Agent" }.toMutableMap()
                if (rest.isNotEmpty()) setDefaultRequestProperties(rest)
            }
        // Every player built by this engine shares the same renderers factory.
        val exo = ExoPlayer.Builder(context, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, dsFactory)))
            .build()
        player = exo
        playerView.player = exo
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> listener.onBuffering()
                    // ExoPlayer enters STATE_READY whether or not playWhenReady is set, so
                    // onPlaying also fires when a paused player finishes buffering.
                    Player.STATE_READY -> listener.onPlaying()
                    Player.STATE_ENDED -> listener.onEnded()
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Codec/container error codes are flagged as unsupported.
                listener.onError(error.errorCodeName, unsupportedCodes.contains(error.errorCode))
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // The width is scaled by the pixel aspect ratio to give the display width. For
                // example, 1280x1080 with a ratio of 1.5 is reported as 1920x1080; fractional
                // results are truncated.
                listener.onVideoSize(
                    (videoSize.width * videoSize.pixelWidthHeightRatio).toInt(),
                    videoSize.height,
                )
            }
            override fun onTracksChanged(tracks: Tracks) {
                reportTracks(tracks)
                // A track type that is present but has no supported track.
                val audioUnsup = tracks.containsType(C.TRACK_TYPE_AUDIO) &&
                    !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO)
                val videoUnsup = tracks.containsType(C.TRACK_TYPE_VIDEO) &&
                    !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO)
                // If both audio and video are unsupported, the video message is the one sent.
                if ((audioUnsup || videoUnsup) && !reportedUnsupported) {
                    reportedUnsupported = true
                    listener.onError(
                        if (videoUnsup) "Unsupported video format" else "Unsupported audio format",
                        true,
                    )
                }
            }
        })
        exo.setMediaItem(MediaItem.fromUri(url))
        exo.prepare()
        // Only on-demand streams with a positive start position are seeked; live streams start
        // where the player places them.
        if (startAtMs > 0 && !live) exo.seekTo(startAtMs)
        exo.playWhenReady = true
        playerView.visibility = View.VISIBLE
    }

    override fun pause() { player?.playWhenReady = false }
    override fun resume() { player?.playWhenReady = true }
    override fun seekTo(ms: Long) { player?.seekTo(ms) }

    override fun stop() {
        releasePlayer()
        playerView.visibility = View.INVISIBLE
    }
    override fun release() = releasePlayer()

    private fun releasePlayer() {
        // The view is detached before the player is released.
        playerView.player = null
        player?.release()
        player = null
    }

    override fun positionMs() = player?.currentPosition ?: 0L
    /**
     * While the duration is unknown, the player returns C.TIME_UNSET, which is reported as 0.
     */
    override fun durationMs() = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    private fun reportTracks(tracks: Tracks) {
        val audio = JSONArray()
        val text = JSONArray()
        var curAudio: String? = null
        var curText: String? = null
        // The group index counts every group, including video, so ids match positions in
        // tracks.groups, which is where selectTrack looks them up.
        tracks.groups.forEachIndexed { gi, group ->
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            for (ti in 0 until group.length) {
                // Tracks the device cannot play are never offered. A language of "und"
                // (undetermined) is sent as an empty string.
                if (!group.isTrackSupported(ti)) continue
                val fmt = group.getTrackFormat(ti)
                val id = "$gi:$ti"
                val entry = JSONObject()
                    .put("id", id)
                    .put("label", fmt.label ?: "")
                    .put("language", fmt.language?.takeIf { !it.equals("und", true) } ?: "")
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    audio.put(entry)
                    // If more than one track in a type is selected, the last one seen becomes the
                    // active id.
                    if (group.isTrackSelected(ti)) curAudio = id
                } else {
                    text.put(entry)
                    if (group.isTrackSelected(ti)) curText = id
                }
            }
        }
        listener.onTracks(audio, text, curAudio, curText)
    }

    override fun setAudioTrack(id: String) = selectTrack(C.TRACK_TYPE_AUDIO, id)
    override fun setTextTrack(id: String) = selectTrack(C.TRACK_TYPE_TEXT, id)

    private fun selectTrack(type: Int, id: String) {
        val p = player ?: return
        val builder = p.trackSelectionParameters.buildUpon()
        // An empty id disables the whole track type. A valid non-empty id turns it back on below.
        if (id.isEmpty()) {
            // "" = disable tracks of this type (subtitles off).
            p.trackSelectionParameters = builder.setTrackTypeDisabled(type, true).build()
            return
        }
        // Ids are "group:track" indices.
        val parts = id.split(":").map { it.toIntOrNull() ?: -1 }
        val gi = parts.getOrElse(0) { -1 }
        val ti = parts.getOrElse(1) { -1 }
        val group = p.currentTracks.groups.getOrNull(gi) ?: return
        // Ids that are stale, out of range or of the wrong type are ignored without an error, such
        // as an audio id passed to setTextTrack.
        if (group.type != type || ti !in 0 until group.length) return
        // The override replaces any earlier override for this track type.
        p.trackSelectionParameters = builder
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(
                TrackSelectionOverride(group.mediaTrackGroup, listOf(ti))
            ).build()
    }

    override fun setSpeed(rate: Float) { player?.setPlaybackSpeed(rate) }
    override fun setSubtitleDelay(seconds: Double) { /* not supported by Exo */ }

    override fun setAspect(mode: String) {
        // "fill" crops to fill the view, "stretch" distorts to fill it, and any other value,
        // including "fit", letterboxes.
        playerView.resizeMode = when (mode) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    companion object {
        // Error codes treated as codec/container/renderer failures rather than
        // network or server ones.
        private val unsupportedCodes = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
        )
    }
}
