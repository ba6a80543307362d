/*
 * Maps each tab's media type to a new GalleryFragment, making a fresh one on every call.
 */
package app.status.saver.ui

import androidx.fragment.app.Fragment

import app.status.saver.ui.GalleryFragment.Companion.MediaType

/**
 * Gives the fragment that shows a tab of the given type.
 */
object TabFragmentFactory {
    fun create(type: MediaType): Fragment = GalleryFragment.newInstance(type)
}
