/*
 * Tests VlcEngine with org.videolan.libvlc classes that only record what they are given. The
 * engine's private "player" field is read by reflection, so tests can inspect media options, set
 * tracks and fire events directly. MediaPlayer.play() posts Playing to the main looper, so idle()
 * must run before that event and the track report it triggers reach RecordingListener. send()
 * delivers any other event at once. Renaming the engine's field or changing its type breaks every
 * test here.
 */
package com.cysafen.tv

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.MediaPlayer.Event
import org.videolan.libvlc.interfaces.IMedia.Track
import org.videolan.libvlc.interfaces.IMedia.VideoTrack

/** VlcEngine against the libVLC stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class VlcEngineTest {
    private val listener = RecordingListener()
    private val engine = VlcEngine(RuntimeEnvironment.getApplication(), listener)
    private val player = VlcEngine::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(engine) as MediaPlayer
    private val url = "http://localhost:8080/movie.mkv"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun playsWithMediaOptionsAndReportsTracks() {
        engine.play(url, mapOf("User-Agent" to "TvTest/1", "Referer" to "x"), false, 90_500)
        val media = player.media as Media
        assertEquals(url, media.uri.toString())
        // Only the User-Agent header becomes an option, and Referer is dropped. The 90,500 ms
        // start becomes ":start-time=90.5" in seconds.
        assertEquals(listOf(":network-caching=1500", ":http-user-agent=TvTest/1", ":start-time=90.5"), media.options)
        assertTrue(media.hwDecoderEnabled)
        assertSame(engine.view, player.attachedViews)
        assertEquals(View.VISIBLE, engine.view.visibility)

        // Tracks are set after play, yet before the posted Playing runs, so the report that
        // follows includes them.
        media.tracks = listOf(
            Track(Track.Type.Audio, 1, "eng", " Main "),
            Track(Track.Type.Audio, 2, "und", null),
            Track(Track.Type.Text, 3, "fre", "Subs"),
            VideoTrack(0, 720, 576, 1, 1),
        )
        // Selecting audio 2 on the player makes the report's audio id "2". The subtitle index is
        // still -1, reported as null.
        player.setAudioTrack(2)
        idle()
        // Labels are trimmed (" Main " to "Main") and null becomes "". Languages stay
        // three-letter, with "und" blanked. The video track is left out.
        assertEquals(
            listOf(
                "playing",
                """tracks [{"id":"1","label":"Main","language":"eng"},{"id":"2","label":"","language":""}] """ +
                    """[{"id":"3","label":"Subs","language":"fre"}] 2 null""",
            ),
            listener.events,
        )
    }

    @Test fun eventsReachTheListener() {
        engine.play(url, emptyMap(), true, 90_500)
        // With the third argument true, only a 3000 ms network-caching option is added; there is
        // no user agent and no start time.
        assertEquals(listOf(":network-caching=3000"), (player.media as Media).options)
        idle()
        listener.events.clear()

        // Buffering below 100 reports "buffering", and 100 reports "playing".
        player.send(Event(Event.Buffering, 40f))
        player.send(Event(Event.Buffering, 100f))
        player.send(Event(Event.EncounteredError))
        player.send(Event(Event.EndReached))
        // A 16:15 sample aspect ratio gives 720 × 16/15 = 768 wide.
        player.currentVideoTrack = VideoTrack(0, 720, 576, 16, 15)
        player.send(Event(Event.Vout))
        player.setSpuTrack(3)
        // Each of the three stream events sends a track report. No tracks are set, and audio is
        // still -1, so each report is empty lists, null and subtitle 3.
        for (type in listOf(Event.ESAdded, Event.ESDeleted, Event.ESSelected)) player.send(Event(type))
        assertEquals(
            listOf("buffering", "playing", "error VLC could not play this stream false", "ended", "size 768x576") +
                List(3) { "tracks [] [] null 3" },
            listener.events,
        )
    }

    @Test fun controlsPlayback() {
        engine.play(url, emptyMap(), false, 0)
        idle()
        engine.pause()
        assertFalse(player.isPlaying)
        engine.resume()
        assertTrue(player.isPlaying)
        engine.seekTo(42_000)
        assertEquals(42_000L, engine.positionMs())
        player.length = 120_000
        assertEquals(120_000L, engine.durationMs())
        engine.setSpeed(1.5f)
        assertEquals(1.5f, player.rate)
        for ((mode, scale) in listOf(
            "fill" to MediaPlayer.ScaleType.SURFACE_FIT_SCREEN,
            "stretch" to MediaPlayer.ScaleType.SURFACE_FILL,
            "fit" to MediaPlayer.ScaleType.SURFACE_BEST_FIT,
        )) {
            engine.setAspect(mode)
            assertEquals(scale, player.videoScale)
        }
        engine.setSubtitleDelay(0.5)
        // 0.5 s goes to libVLC as 500,000 µs.
        assertEquals(500_000L, player.getSpuDelay())

        engine.stop()
        assertFalse(player.isPlaying)
        assertEquals(View.INVISIBLE, engine.view.visibility)
        // release detaches the views and releases both the player and the LibVLC instance.
        engine.release()
        assertNull(player.attachedViews)
        assertTrue(player.isReleased)
        assertTrue((player.libVLC as LibVLC).isReleased)
    }

    @Test fun choosesTracks() {
        engine.setAudioTrack("2")
        // A non-numeric id is ignored, so track 2 stays selected.
        engine.setAudioTrack("two")
        assertEquals(2, player.getAudioTrack())
        engine.setTextTrack("3")
        assertEquals(3, player.getSpuTrack())
        // Both an empty id and "off", below, turn subtitles off, which is index -1.
        engine.setTextTrack("")
        assertEquals(-1, player.getSpuTrack())
        engine.setTextTrack("3")
        engine.setTextTrack("off")
        assertEquals(-1, player.getSpuTrack())
    }
}
