// Stand-in for libVLC's interfaces (org.videolan.android:libvlc-all 3.6.0), on the test class path
// only: the real AAR's native libraries load only on Android. Only the members that VlcEngine uses,
// with the real signatures and constant values; it decodes nothing.
package org.videolan.libvlc.interfaces

abstract class AbstractVLCEvent(@JvmField val type: Int) {
    interface Listener<T : AbstractVLCEvent> {
        fun onEvent(event: T)
    }
}

interface ILibVLC

interface IMedia {
    fun getTrackCount(): Int
    fun getTrack(idx: Int): Track?
    fun release()

    open class Track(
        @JvmField val type: Int,
        @JvmField val id: Int,
        @JvmField val language: String?,
        @JvmField val description: String?,
    ) {
        class Type {
            companion object {
                const val Audio = 0
                const val Video = 1
                const val Text = 2
            }
        }
    }

    class VideoTrack(
        id: Int,
        @JvmField val width: Int,
        @JvmField val height: Int,
        @JvmField val sarNum: Int,
        @JvmField val sarDen: Int,
    ) : Track(Track.Type.Video, id, null, null)
}
