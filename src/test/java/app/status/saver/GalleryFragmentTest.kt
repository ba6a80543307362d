/*
 * Robolectric tests of the gallery list inside MainActivity. Each test writes files into the
 * status or saved folder, launches the activity, lets the main looper run, and checks which items
 * the adapter holds and how their rows react to taps. The helpers measure and lay out the list on
 * every call, so rows exist before they are read. setUp resets the shared selection index and
 * installs the manifest's providers. Storage permission is granted per test, because one test
 * checks the screen without it.
 */
package app.status.saver

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.status.saver.gallery.GalleryAdapter
import app.status.saver.ui.GalleryFragment
import app.status.saver.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryFragmentTest {

    private val root get() = Environment.getExternalStorageDirectory()
    private val statuses get() = File(root, "Whatsapp/Media/.Statuses")
    private val saved get() = File(root, "StatusSaver")
    /**
     * Set by launch(). Every helper that reads views needs launch() to have run first.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Application.selectedIndex = 0
        installProviders()
    }

    private fun files(dir: File, vararg names: String): List<File> {
        dir.mkdirs()
        // Each file's content is its own name, so the download test can expect a copy that reads
        // a.jpg.
        return names.map { File(dir, it).apply { writeText(it) } }
    }

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Reads whichever GalleryFragment is in the container now, so after a tab change it returns
     * the new one.
     */
    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.container) as GalleryFragment

    /**
     * Measured and laid out at 1080 by 1920 on each call, so rows for the visible positions exist
     * after any reload.
     */
    private fun list(): RecyclerView = activity.findViewById<RecyclerView>(R.id.rvList).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun adapter() = list().adapter as GalleryAdapter

    /**
     * A set, because the tests make no claim about the order of items.
     */
    private fun sources() = adapter().items.map { it.src }.toSet()

    private fun row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView

    private fun click(position: Int, id: Int) {
        row(position).findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Both conditions must hold: the empty text is shown and the list is hidden.
     */
    private fun emptyViewShown() = activity.findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE &&
        activity.findViewById<View>(R.id.rvList).visibility == View.GONE

    @Test
    fun imageTabListsOnlyImagesEachBoundWithItsThumbnail() {
        grant()
        val images = files(statuses, "a.jpg", "b.png", "c.gif")
        // A .nomedia file and a video sit in the same folder and must be left out of the image
        // tab, which gives three items from five files.
        files(statuses, ".nomedia", "d.mp4")
        launch()

        assertEquals(3, adapter().itemCount)
        assertEquals(images.map { it.path }.toSet(), sources())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvNoData).visibility)
        for (position in 0 until 3) {
            val thumb = row(position).findViewById<ImageView>(R.id.ivThumb)
            assertEquals(adapter().items[position].src, ViewCompat.getTransitionName(thumb))
            // Coil sets the placeholder at bind; after idling it may already hold the decoded file.
            assertNotNull(thumb.drawable)
            assertEquals(View.GONE, row(position).findViewById<View>(R.id.ivPlay).visibility)
        }
    }

    @Test
    fun withoutPermissionEmptyViewShowsAndGrantingLoadsTheList() {
        files(statuses, "a.jpg")
        launch()

        assertTrue(emptyViewShown())
        // Without a grant, the fragment asks for storage permission, and the request must include
        // write access.
        assertTrue(WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        grant()
        // The grant is delivered straight to the fragment, which must then load the list without a
        // relaunch.
        fragment().onRequestPermissionsResult(101, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
        idle()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rvList).visibility)
        assertEquals(setOf(File(statuses, "a.jpg").path), sources())
    }

    @Test
    fun emptyFolderShowsEmptyView() {
        grant()
        statuses.mkdirs()
        launch()

        assertTrue(emptyViewShown())
    }

    @Test
    fun videoTabListsVideosWithPlayBadge() {
        grant()
        files(statuses, "a.jpg")
        val video = files(statuses, "d.mp4").single()
        launch()

        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.bottom_nav_video
        idle()

        assertEquals(GalleryFragment.Companion.MediaType.VIDEO, fragment().mType)
        assertEquals(setOf(video.path), sources())
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.ivPlay).visibility)
    }

    @Test
    fun savedTabShowsOnlyDeleteAndDeleteReloadsTheList() {
        grant()
        val (kept, removed) = files(saved, "a.jpg", "b.mp4")
        launch()

        activity.findViewById<View>(R.id.fabSaved).performClick()
        idle()

        assertEquals("Saved", activity.supportActionBar!!.title)
        assertEquals(setOf(kept.path, removed.path), sources())
        // The row to delete is found by path, since the order of rows is not assumed.
        val position = adapter().items.indexOfFirst { it.src == removed.path }
        // In the saved tab, a row offers only delete: download and share are hidden.
        assertEquals(View.GONE, row(position).findViewById<View>(R.id.ivDownload).visibility)
        assertEquals(View.GONE, row(position).findViewById<View>(R.id.ivShare).visibility)
        assertEquals(View.VISIBLE, row(position).findViewById<View>(R.id.ivDelete).visibility)

        click(position, R.id.ivDelete)

        assertFalse(removed.exists())
        assertEquals(setOf(kept.path), sources())
    }

    @Test
    fun downloadSavesACopyAndSecondTapRemovesIt() {
        grant()
        files(statuses, "a.jpg")
        launch()
        val copy = File(saved, "a.jpg")

        click(0, R.id.ivDownload)

        assertEquals("a.jpg", copy.readText())
        assertEquals("Saved to StatusSaver", ShadowToast.getTextOfLatestToast())

        // A second tap on the same row's download removes the copy again, so the button toggles.
        click(0, R.id.ivDownload)

        assertFalse(copy.exists())
    }

    @Test
    fun saveOfAVanishedStatusShowsNoSavedToastAndLogsNoSave() {
        grant()
        val status = files(statuses, "a.jpg").single()
        launch()
        // The file is removed after the list has loaded, so its row is still shown when tapped.
        // Clearing the log leaves only the entries from the tap.
        status.delete()
        ShadowLog.clear()

        click(0, R.id.ivDownload)

        assertFalse(File(saved, "a.jpg").exists())
        assertNull(ShadowToast.getTextOfLatestToast())
        // No toast and no Answers entry ending in ': Save' means a failed copy is neither
        // announced nor counted.
        assertTrue(ShadowLog.getLogsForTag("Answers").none { it.msg.endsWith(": Save") })
    }

    @Test
    fun deleteInImageTabReloadsTheImages() {
        grant()
        val image = files(statuses, "a.jpg").single()
        files(saved, "a.jpg", "b.jpg")
        launch()

        click(0, R.id.ivDelete)

        // After the delete, the fragment stays on images and reloads the status image instead of
        // showing the saved files or the empty view.
        assertEquals(GalleryFragment.Companion.MediaType.IMAGE, fragment().mType)
        assertEquals(setOf(image.path), sources())
        assertFalse(emptyViewShown())
    }

    @Test
    fun shareStartsSendChooserWithFileProviderUri() {
        grant()
        files(statuses, "a.jpg")
        launch()

        click(0, R.id.ivShare)

        assertSharedThroughFileProvider(activity, "image/jpeg")
    }

    @Test
    fun threeTapsAreCountedAndFourthActsAtOnceWithoutAnAd() {
        grant()
        files(statuses, "a.jpg")
        launch()

        repeat(3) { click(0, R.id.ivShare) }
        // Three share taps raise Application.selectedIndex from 0 to 3. The reset in setUp makes
        // this count start from zero.
        assertEquals(3, Application.selectedIndex)

        click(0, R.id.ivDownload)

        // The copy exists straight after the fourth tap, with no extra step before the save.
        assertTrue(File(saved, "a.jpg").exists())
    }
}
