package com.cysafen.tv

import org.json.JSONArray
import org.json.JSONException

/**
 * Receives playback engine events.
 */
interface EngineListener {
    /**
     * State callbacks can repeat: onBuffering and onPlaying alternate on every stall, so handlers
     * must tolerate repeated calls.
     */
    fun onBuffering()
    fun onPlaying()
    fun onEnded()
    /** Audio/subtitle tracks discovered. Arrays hold {id,label,language};
     *  ids are backend-specific. audioId/textId are the active id (null if none). */
    @Throws(JSONException::class)
    fun onTracks(audio: JSONArray, text: JSONArray, audioId: String?, textId: String?)
    /** [message] describes the failure and [unsupported] flags codec/format failures. */
    fun onError(message: String, unsupported: Boolean)
    /** Optional: the video's display size is known. */
    fun onVideoSize(width: Int, height: Int) {}
}
