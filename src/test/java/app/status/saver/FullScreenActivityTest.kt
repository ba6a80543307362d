/*
 * Robolectric tests of the full-screen viewer. Each test writes a file into a status or saved
 * folder, starts the activity with the extras the gallery sends, lets the main looper run, and
 * checks the views, the toolbar actions and their effect on files, toasts and the result. setUp
 * resets the shared selection index, installs the manifest's providers so share uris resolve, and
 * grants storage permissions. The last test follows the whole path from the saved list into the
 * viewer and back.
 */
package app.status.saver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.status.saver.model.GalleryItem
import app.status.saver.ui.FullScreenActivity
import app.status.saver.ui.MainActivity
import app.status.saver.util.getMediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FullScreenActivityTest {

    /**
     * These are getters, not stored values, so each use reads the external storage folder of the
     * test that is running.
     */
    private val ext get() = Environment.getExternalStorageDirectory()
    private val statuses get() = File(ext, "Whatsapp/Media/.Statuses")
    private val saved get() = File(ext, "StatusSaver")

    @Before
    fun setUp() {
        Application.selectedIndex = 0
        installProviders()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    private fun file(dir: File, name: String) = File(dir, name).apply {
        parentFile!!.mkdirs()
        // Each file holds text naming it, so a saved copy can be checked against its source by
        // content.
        writeText("data of $name")
    }

    /** Builds the intent the way GalleryFragment does (performAction / the video listener). */
    private fun open(file: File, key: String = "IMAGE", isSaved: Boolean = false): FullScreenActivity {
        // The key is IMAGE or VIDEO and holds the item as JSON. TNAME carries the path that the
        // image test later expects as the transition name.
        val intent = Intent(RuntimeEnvironment.getApplication(), FullScreenActivity::class.java)
            .putExtra(key, GalleryItem(file.path, getMediaType(file)).toJson())
            .putExtra("TNAME", file.path)
        // SAVED is only sent with an image, so a video is always opened here as an unsaved status.
        if (key == "IMAGE") intent.putExtra("SAVED", isSaved)
        // setup() takes the activity through create, start and resume. idle() then runs whatever
        // those steps posted to the main looper.
        val activity = Robolectric.buildActivity(FullScreenActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toolbar(a: Activity) = a.findViewById<Toolbar>(R.id.toolbar)

    private fun chooseMenuItem(a: Activity, id: Int) {
        // performIdentifierAction returns false when no item has that id or none handles it, so a
        // missing menu item fails here.
        assertTrue(toolbar(a).menu.performIdentifierAction(id, 0))
        idle()
    }

    @Test
    fun imageShowsNameAndImageAndBackArrowFinishes() {
        val src = file(statuses, "a.jpg")
        val activity = open(src)

        val toolbar = toolbar(activity)
        assertEquals("a.jpg", toolbar.title.toString())
        val ivImage = activity.findViewById<View>(R.id.ivImage)
        assertEquals(View.VISIBLE, ivImage.visibility)
        assertEquals(src.path, ViewCompat.getTransitionName(ivImage))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vb).visibility)

        // The back arrow has no id. It is found as the one toolbar child that is an ImageButton
        // showing the navigation icon, and single() fails if none or several match.
        val navButton = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .single { it is ImageButton && it.drawable === toolbar.navigationIcon }
        navButton.performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoShowsVideoViewWithFileUri() {
        val src = file(statuses, "b.mp4")
        val activity = open(src, key = "VIDEO")

        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivImage).visibility)
        val vb = activity.findViewById<VideoView>(R.id.vb)
        assertEquals(View.VISIBLE, vb.visibility)
        assertEquals("file://${src.path}", shadowOf(vb).videoURIString)
    }

    @Test
    fun saveCopiesIntoStatusSaverAndToasts() {
        val src = file(statuses, "a.jpg")
        val activity = open(src)

        chooseMenuItem(activity, R.id.menu_save)

        assertEquals("data of a.jpg", File(saved, "a.jpg").readText())
        // The source still exists, so saving copies the file rather than moving it.
        assertTrue(src.exists())
        assertEquals("Saved to StatusSaver", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareStartsChooserWithFileProviderUri() {
        val src = file(statuses, "a.jpg")
        val activity = open(src)

        chooseMenuItem(activity, R.id.menu_share)

        assertSharedThroughFileProvider(activity, "image/jpeg")
    }

    @Test
    fun savedItemShowsDeleteIconAndDeleteReturnsOk() {
        val src = file(saved, "a.jpg")
        val activity = open(src, isSaved = true)

        val first = toolbar(activity).menu.getItem(0)
        assertEquals(R.id.menu_save, first.itemId)
        // A saved item keeps the save item's id but shows a delete icon, so the same menu slot
        // deletes.
        assertEquals(R.drawable.ic_delete_white_24dp, shadowOf(first.icon).createdFromResId)

        chooseMenuItem(activity, first.itemId)

        assertFalse(src.exists())
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
        // RESULT_OK tells the caller to reload its list, which the next test relies on.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedListReloadsAfterFullScreenDeleteReturnsOk() {
        val src = file(saved, "a.jpg")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.fabSaved).performClick()
        idle()

        val rv = activity.findViewById<RecyclerView>(R.id.rvList)
        val tvNoData = activity.findViewById<View>(R.id.tvNoData)
        assertEquals(View.GONE, tvNoData.visibility)
        // Measuring and laying out the list at a fixed size creates its view holders. Without
        // this, findViewHolderForAdapterPosition(0) would give null.
        rv.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()

        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FullScreenActivity::class.java.name, started.component!!.className)
        assertEquals(src.path, started.getStringExtra("TNAME"))
        assertTrue(started.getBooleanExtra("SAVED", false))

        // The file is deleted here and RESULT_OK is handed to MainActivity directly, so only the
        // reload after the result is checked. The now empty folder then gives the empty view.
        src.delete()
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        idle()

        assertEquals(View.VISIBLE, tvNoData.visibility)
        assertEquals(View.GONE, rv.visibility)
    }
}
