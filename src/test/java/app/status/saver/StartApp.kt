/*
 * Runs the app once under Robolectric on a fixed 360 by 640 dp screen with native graphics, so the
 * saved screenshot is real drawing. Both system properties must be set, because a missing one
 * makes File(null) throw.
 */
package app.status.saver

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.status.saver.gallery.GalleryAdapter
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, kept out of the default test run: does the host's part only. Robolectric creates the
 * manifest's Application; this installs the manifest's providers, fills the statuses folder from -Dstatuses=<folder>, starts the
 * launcher activity that the manifest names, writes the screen to -Dscreenshot=<png> and prints
 * the title and the items shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        installProviders()
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val statuses = File(Environment.getExternalStorageDirectory(), "Whatsapp/Media/.Statuses")
        // Overwrites any files of the same name already in the statuses folder.
        File(System.getProperty("statuses")).copyRecursively(statuses, true)

        // The launcher activity is looked up from the manifest rather than named, so the run
        // follows whichever activity the manifest marks as launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Thumbnails are decoded on background threads and shown on the main looper.
        repeat(30) {
            // Thirty rounds of idling with 100 ms sleeps give the background decodes about three
            // seconds to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }

        val screen = activity.window.decorView
        // The bitmap matches the decor view laid out by setup(). At w360dp-h640dp and xhdpi (2x),
        // that is about 720 by 1280 pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File(System.getProperty("screenshot")).outputStream().use {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        println("title: " + (activity as AppCompatActivity).supportActionBar?.title)
        val list = activity.findViewById<RecyclerView>(R.id.rvList)
        // as? and orEmpty make this print an empty list when the list has no GalleryAdapter.
        val items = (list.adapter as? GalleryAdapter)?.items.orEmpty()
        println("items: " + items.joinToString { File(it.src).name })
    }
}
