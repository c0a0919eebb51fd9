// Stand-in for libVLC's VLCVideoLayout and DisplayManager (org.videolan.android:libvlc-all 3.6.0), on
// the test class path only: a plain FrameLayout that the stand-in MediaPlayer attaches to.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)

class DisplayManager
