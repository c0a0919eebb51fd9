// Stand-in for libVLC's LibVLC, Media and MediaPlayer (org.videolan.android:libvlc-all 3.6.0), on
// the test class path only: the real AAR's native libraries load only on Android. Only the members
// that VlcEngine uses, with the real signatures and constant values, and setters for a test. It
// decodes nothing: it keeps what it is given and answers from that. Like libVLC, play() posts
// Playing to the main thread; a test's send() delivers any event at once.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout

class LibVLC(context: Context, val options: List<String>) : ILibVLC {
    var isReleased = false
        private set

    fun release() { isReleased = true }
}

class Media(libVLC: ILibVLC, val uri: Uri) : IMedia {
    val options = mutableListOf<String>()
    var hwDecoderEnabled = false
        private set
    /** Set by a test: what libVLC would find in the stream. */
    var tracks: List<IMedia.Track> = emptyList()

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) { hwDecoderEnabled = enabled }
    fun addOption(option: String) { options += option }
    override fun getTrackCount() = tracks.size
    override fun getTrack(idx: Int) = tracks.getOrNull(idx)
    override fun release() {}
}

class MediaPlayer(val libVLC: ILibVLC) {
    class Event(type: Int, val buffering: Float = 0f) : AbstractVLCEvent(type) {
        companion object {
            const val Buffering = 259
            const val Playing = 260
            const val EndReached = 265
            const val EncounteredError = 266
            const val Vout = 274
            const val ESAdded = 276
            const val ESDeleted = 277
            const val ESSelected = 278
        }
    }

    interface EventListener : AbstractVLCEvent.Listener<Event>

    enum class ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    private var listener: EventListener? = null
    private var time = 0L
    var media: IMedia? = null
    var length = 0L
    var currentVideoTrack: IMedia.VideoTrack? = null
    var videoScale = ScaleType.SURFACE_BEST_FIT
    var rate = 1f
    var isPlaying = false
        private set
    var isReleased = false
        private set
    var attachedViews: VLCVideoLayout? = null
        private set
    private var audio = -1
    private var spu = -1
    private var spuDelay = 0L

    fun setEventListener(listener: EventListener?) { this.listener = listener }
    fun send(event: Event) { listener?.onEvent(event) }

    fun attachViews(layout: VLCVideoLayout, dm: DisplayManager?, subtitles: Boolean, textureView: Boolean) {
        attachedViews = layout
    }
    fun detachViews() { attachedViews = null }

    fun play() {
        isPlaying = true
        Handler(Looper.getMainLooper()).post { send(Event(Event.Playing)) }
    }
    fun pause() { isPlaying = false }
    fun stop() { isPlaying = false }
    fun release() { isReleased = true }

    fun getTime() = time
    fun setTime(time: Long): Long {
        this.time = time
        return time
    }

    fun getAudioTrack() = audio
    fun setAudioTrack(index: Int): Boolean {
        audio = index
        return true
    }
    fun getSpuTrack() = spu
    fun setSpuTrack(index: Int): Boolean {
        spu = index
        return true
    }
    fun getSpuDelay() = spuDelay
    fun setSpuDelay(delay: Long): Boolean {
        spuDelay = delay
        return true
    }
}
