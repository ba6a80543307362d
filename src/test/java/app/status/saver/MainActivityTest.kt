package app.status.saver

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import app.status.saver.service.Observer
import app.status.saver.ui.GalleryFragment
import app.status.saver.ui.MainActivity
import app.status.saver.util.setNightMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsImageTabStartsObserverAndHidesBanner() {
        val app = RuntimeEnvironment.getApplication()
        setNightMode(app, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Image", activity.supportActionBar!!.title)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as GalleryFragment
        assertEquals(GalleryFragment.Companion.MediaType.IMAGE, fragment.mType)
        assertEquals(Observer::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg.contains("loadImage") })
    }
}
