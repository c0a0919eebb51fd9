/*
 * Tests ExoEngine against a loopback HTTP server that serves test resources by request path and
 * honours `bytes=from-to` Range requests, while RecordingListener turns every callback into a
 * string. Each test calls the engine, then pumps Robolectric's main looper through until() until
 * an expected event line appears, and compares the lines or the PlayerView's state. The server
 * starts when the class is constructed, and `base` takes its port, so each test gets its own
 * server. tearDown releases the engine and stops the server.
 */
package com.cysafen.tv

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.View
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * ExoEngine playing media served from 127.0.0.1. tracks.mkv: 2 s of two PCM audio tracks ("eng"
 * "Main", default; "und" "Commentary") and a default "fre" SRT track. video.mkv: H.264 720x576 at
 * 64:45 only.
 */
@RunWith(RobolectricTestRunner::class)
class ExoEngineTest {
    private val listener = RecordingListener()
    private val engine = ExoEngine(RuntimeEnvironment.getApplication(), listener)
    /**
     * Handlers run on the server's own thread while the test thread reads this list, hence a
     * thread-safe list.
     */
    private val requests = CopyOnWriteArrayList<Headers>()
    /**
     * Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests += ex.requestHeaders
            // A path with no matching resource gives null, so the handler answers 404; -1 means no
            // response body.
            val bytes = ExoEngineTest::class.java.getResourceAsStream(ex.requestURI.path)?.readBytes()
            if (bytes == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                // For "bytes=100-" on a 1000-byte file, split gives ["100", ""], so from=100 and
                // to falls back to 999. The reply is then 206 with Content-Range "bytes
                // 100-999/1000" and 900 bytes.
                val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
                val from = range?.get(0)?.toInt() ?: 0
                val to = range?.get(1)?.toIntOrNull() ?: (bytes.size - 1)
                if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
                ex.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
                ex.responseBody.write(bytes, from, to - from + 1)
            }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Casts engine.view so tests can read its player and resizeMode; any other view type throws
     * here.
     */
    private val view get() = engine.view as PlayerView

    @After fun tearDown() {
        engine.release()
        server.stop(0)
    }

    /**
     * Advances the main looper's clock, which ExoPlayer's playback thread shares, until [done]. The
     * sleep keeps that clock from racing past ExoPlayer's stuck-player timeout while loading runs in
     * real time.
     */
    private fun until(what: String, done: () -> Boolean) {
        // Sixty seconds of real time, in nanoseconds, with each pass advancing 10 ms of looper
        // time.
        val deadline = System.nanoTime() + 60_000_000_000
        while (System.nanoTime() < deadline) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        // The recorded events go into the failure message, so a timeout shows what did arrive.
        fail("no $what in ${listener.events}")
    }

    /**
     * Plays tracks.mkv held paused at its start (READY gives onPlaying too), so that the checks that
     * follow do not race the audio output.
     */
    private fun startPaused() {
        // Clearing first means the wait below matches only events from this play.
        listener.events.clear()
        engine.play("$base/tracks.mkv", emptyMap(), false, 0)
        engine.pause()
        until("playing") { "playing" in listener.events }
    }

    @Test fun playsAnItemAndReportsItsTracks() {
        engine.play("$base/tracks.mkv", mapOf("User-Agent" to "TvTest/1", "X-Token" to "abc"), false, 0)
        until("ended") { "ended" in listener.events }

        // distinct keeps only the first occurrence of each state, so this checks the order in
        // which they first appeared.
        val states = listener.events.filter { it in setOf("buffering", "playing", "ended") }.distinct()
        assertEquals(listOf("buffering", "playing", "ended"), states)
        // Ids are "group:track". "eng" becomes "en" and "und" an empty language. The defaults
        // select audio 0:0 and text 2:0.
        assertEquals(
            """tracks [{"id":"0:0","label":"Main","language":"en"},""" +
                """{"id":"1:0","label":"Commentary","language":""}] """ +
                """[{"id":"2:0","label":"","language":"fr"}] 0:0 2:0""",
            listener.lastTracks(),
        )
        // Every request the server saw, including each ranged read, must carry both caller
        // headers.
        assertTrue(requests.all { it.getFirst("User-Agent") == "TvTest/1" && it.getFirst("X-Token") == "abc" })
    }

    @Test fun startPositionErrorsAndVideoSize() {
        // The seek is issued at once, before the item is loaded.
        engine.play("$base/tracks.mkv", emptyMap(), false, 1500)
        // The engine reports the start position at once.
        assertEquals(1500L, engine.positionMs())
        engine.play("$base/tracks.mkv", emptyMap(), true, 1500)
        // With the third argument true, the same start position is not applied and the position
        // reads 0.
        assertEquals(0L, engine.positionMs())

        listener.events.clear()
        engine.play("$base/missing.mkv", emptyMap(), false, 0)
        until("error") { listener.events.any { it.startsWith("error") } }
        // The 404 surfaces as the error code name, with the flag false.
        assertEquals("error ERROR_CODE_IO_BAD_HTTP_STATUS false", listener.events.last())

        listener.events.clear()
        engine.play("$base/video.mkv", emptyMap(), false, 0)
        until("ended") { "ended" in listener.events }
        // Without a usable video decoder there is exactly one error, flagged true, and playback
        // still reaches ended.
        assertEquals(listOf("error Unsupported video format true"), listener.events.filter { it.startsWith("error") })

        // With a decoder and a surface, as on a device, the size comes with the pixel aspect ratio
        // (64:45) applied.
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 576)
        // The decoder advertises High profile at level 5.2, so MediaCodecUtil can accept it for
        // the stream.
        val high = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileHigh
            level = CodecProfileLevel.AVCLevel52
        }
        ShadowMediaCodecList.reset() // drops the codec list that the check above cached
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(avc).setProfileLevels(arrayOf(high))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
            ).build(),
        )
        // 100,000-byte input and output buffers, and the decoder copies each input straight to
        // output.
        ShadowMediaCodec.addDecoder(
            "test.avc", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) },
        )
        // Clears ExoPlayer's own decoder cache so the codec just added is found.
        MediaCodecUtil.clearDecoderInfoCache()
        listener.events.clear()
        engine.play("$base/video.mkv", emptyMap(), false, 0)
        // The surface gives the decoder a render target, as a device view would.
        view.player!!.setVideoSurface(Surface(SurfaceTexture(0)))
        until("size") { listener.events.any { it.startsWith("size") } }
        // 720 × 64/45 = 1024 wide, with the height kept at 576.
        assertEquals("size 1024x576", listener.events.first { it.startsWith("size") })
    }

    @Test fun controlsPlayback() {
        startPaused()
        // The 2 s file gives 2000 ms.
        assertEquals(2000L, engine.durationMs())
        // 300 ms of looper time while paused must leave the position at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0L, engine.positionMs())
        engine.resume()
        until("progress") { engine.positionMs() > 0 }
        engine.seekTo(1000)
        // A seek reads back at once, before playback catches up.
        assertEquals(1000L, engine.positionMs())
        engine.setSpeed(2f)
        assertEquals(2f, view.player!!.playbackParameters.speed)
        for ((mode, resize) in listOf(
            "fill" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            "stretch" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
            "fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
        )) {
            engine.setAspect(mode)
            assertEquals(resize, view.resizeMode)
        }
        // Only called here; its effect is not checked.
        engine.setSubtitleDelay(0.5)

        // stop hides the view, detaches the player and resets the duration to 0.
        engine.stop()
        assertEquals(View.INVISIBLE, view.visibility)
        assertNull(view.player)
        assertEquals(0L, engine.durationMs())
        startPaused()
        assertEquals(View.VISIBLE, view.visibility)
        // After release the view stays visible with no player attached, and the startPaused that
        // follows shows the engine can play again.
        engine.release()
        assertEquals(View.VISIBLE, view.visibility)
        assertNull(view.player)
        startPaused()
    }

    @Test fun choosesTracks() {
        startPaused()
        engine.setAudioTrack("1:0")
        // The last two fields are the selected audio and text ids.
        until("audio 1:0") { listener.lastTracks().endsWith(" 1:0 2:0") }
        // An empty id turns text off, reported as null.
        engine.setTextTrack("")
        until("text off") { listener.lastTracks().endsWith(" 1:0 null") }
        engine.setTextTrack("2:0")
        until("text 2:0") { listener.lastTracks().endsWith(" 1:0 2:0") }

        val player = view.player!!
        val params = player.trackSelectionParameters
        // Malformed ids ("x", "1"), a text id given as audio ("2:0"), an out-of-range track
        // ("1:5") and an unknown group ("9:0") must all be ignored. So must an audio id given as
        // text, below.
        for (id in listOf("x", "1", "2:0", "1:5", "9:0")) engine.setAudioTrack(id)
        engine.setTextTrack("0:0")
        // Equality with the saved parameters proves none of those calls changed the selection.
        assertEquals(params, player.trackSelectionParameters)
    }
}
