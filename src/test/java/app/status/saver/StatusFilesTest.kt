/*
 * Robolectric tests for the status file helpers, run on files written under the emulated external
 * storage into a statuses folder and a StatusSaver folder for saved copies; each test builds its
 * files, calls one helper and checks what it returns or which files remain.
 */
package app.status.saver

import android.Manifest
import android.app.Activity
import android.os.Environment
import app.status.saver.ui.GalleryFragment.Companion.MediaType
import app.status.saver.util.deleteFile
import app.status.saver.util.getImages
import app.status.saver.util.getMediaType
import app.status.saver.util.shareFile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusFilesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val statuses = File(Environment.getExternalStorageDirectory(), "Whatsapp/Media/.Statuses")
    private val saved = File(Environment.getExternalStorageDirectory(), "StatusSaver")

    /**
     * Creates any missing parent folders and writes the name as the content, so the file exists
     * and is not empty.
     */
    private fun file(dir: File, name: String) = File(dir, name).apply {
        parentFile!!.mkdirs()
        writeText(name)
    }

    @Test
    fun onlyLowerCaseImageExtensionsAreImages() {
        assertEquals(MediaType.IMAGE, getMediaType(File("a.gif")))
        // Case matters: an upper-case JPG and a name with no extension are both expected to come
        // back as VIDEO.
        assertEquals(MediaType.VIDEO, getMediaType(File("a.JPG")))
        assertEquals(MediaType.VIDEO, getMediaType(File("a")))
    }

    @Test
    fun listsNothingWithoutBothStoragePermissions() {
        file(statuses, "a.jpg")
        // Only the write permission is granted, not read, so the existing a.jpg must still give an
        // empty list.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertTrue(getImages(app).isEmpty())
    }

    @Test
    fun deleteRemovesOnlyTheSavedCopyOfThatName() {
        val status = file(statuses, "a.jpg")
        val copy = file(saved, "a.jpg")
        // Deleting the status must remove the same-named file under StatusSaver and leave the
        // status itself in place.
        deleteFile(app, status)
        assertFalse(copy.exists())
        assertTrue(status.exists())
    }

    @Test
    fun shareSendsAVideoAsVideo() {
        installProviders()
        val activity = Robolectric.setupActivity(Activity::class.java)
        shareFile(activity, file(statuses, "b.mp4"))
        assertSharedThroughFileProvider(activity, "video/*")
    }
}
