/*
 * Holds a media file's source path and type and converts it to and from JSON with Gson; fromJson
 * returns null for a null string.
 */
package ssa.prime.status.model

import app.prime.status.ui.GalleryFragment.Companion.MediaType
import com.google.gson.Gson

class MediaItem(
        val source: String,
        val type: MediaType) {

    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {

        fun fromJson(json: String?): MediaItem? {
            if (json == null)
                return null
            return Gson().fromJson(json, MediaItem::class.java)
        }
    }
}
