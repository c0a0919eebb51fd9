package com.cysafen.tv

import org.json.JSONArray

/** Records each engine callback as a line, in the order a caller's screen gets them. */
class RecordingListener : EngineListener {
    val events = mutableListOf<String>()

    override fun onBuffering() { events += "buffering" }
    override fun onPlaying() { events += "playing" }
    override fun onEnded() { events += "ended" }
    override fun onTracks(audio: JSONArray, text: JSONArray, audioId: String?, textId: String?) {
        events += "tracks $audio $text $audioId $textId"
    }
    override fun onError(message: String, unsupported: Boolean) { events += "error $message $unsupported" }
    override fun onVideoSize(width: Int, height: Int) { events += "size ${width}x$height" }

    fun lastTracks() = events.last { it.startsWith("tracks ") }
}
