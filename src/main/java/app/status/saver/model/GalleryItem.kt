/*
 * Holds a media path and type and converts it to and from a JSON string with Gson.
 */
package app.status.saver.model

import app.status.saver.ui.GalleryFragment

import com.google.gson.Gson

class GalleryItem(val src: String, val type: GalleryFragment.Companion.MediaType) {

    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {
        fun fromJson(json: String?): GalleryItem? {
            // A null string yields null.
            json?.let {
                return Gson().fromJson(json, GalleryItem::class.java)
            }

            return null
        }
    }

}
