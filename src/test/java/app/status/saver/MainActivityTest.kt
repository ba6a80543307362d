/*
 * Robolectric tests of MainActivity: start-up state, tab switching through the bottom bar and the
 * saved button, the double back press, and the settings and more dialogs that two bottom-bar items
 * open. Each test builds the activity with setup() and idles the main looper so posted work runs
 * before the checks. Settings are read and written through the same util functions the app uses,
 * so a test can preset a value before start or check what a switch stored.
 */
package app.status.saver

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import app.status.saver.service.Observer
import app.status.saver.ui.GalleryFragment
import app.status.saver.ui.GalleryFragment.Companion.MediaType
import app.status.saver.ui.MainActivity
import app.status.saver.util.isNightMode
import app.status.saver.util.isNotificationEnabled
import app.status.saver.util.setNightMode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tab(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.container) as GalleryFragment

    /**
     * Selecting a dialog item opens the dialog and keeps the image tab selected. The dialog is
     * found by its simple class name, and single() fails unless exactly one such fragment exists.
     */
    private fun openDialog(activity: MainActivity, item: Int, tag: String): View {
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = item
        idle()
        // The dialog leaves the current tab selected.
        assertEquals(R.id.bottom_nav_image, nav.selectedItemId)
        val dialog = activity.supportFragmentManager.fragments.single { it.javaClass.simpleName == tag }
        return (dialog as DialogFragment).requireView()
    }

    @Test
    fun startShowsImageTabStartsObserverAndHidesBanner() {
        // Stored before start, so the activity applies night mode while it is created.
        setNightMode(app, true)
        val activity = start()

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Image", activity.supportActionBar!!.title)
        assertEquals(MediaType.IMAGE, tab(activity).mType)
        // The Observer is started at launch without any test step enabling notifications, so they
        // are on by default.
        assertEquals(Observer::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        // The test looks for the loadImage event among the log lines tagged Answers.
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg.contains("loadImage") })
    }

    @Test
    fun bottomNavAndSavedButtonSwitchTabs() {
        val activity = start()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        val fab = activity.findViewById<FloatingActionButton>(R.id.fabSaved)

        nav.selectedItemId = R.id.bottom_nav_video
        idle()
        assertEquals("Video", activity.supportActionBar!!.title)
        assertEquals(MediaType.VIDEO, tab(activity).mType)
        // The saved button is gray while another tab is shown, and it takes the primary color once
        // the saved tab is chosen.
        assertEquals(app.getColor(R.color.colorGray), fab.supportImageTintList!!.defaultColor)

        fab.performClick()
        idle()
        assertEquals("Saved", activity.supportActionBar!!.title)
        assertEquals(MediaType.SAVED, tab(activity).mType)
        assertEquals(app.getColor(R.color.colorPrimary), fab.supportImageTintList!!.defaultColor)

        val saved = tab(activity)
        fab.performClick()
        idle()
        // A second tap on the saved button while already on the saved tab keeps the same fragment
        // instead of replacing it.
        assertSame(saved, tab(activity))
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = start()
        activity.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // No time passes between the two presses, which keeps the second press inside the exit
        // window.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsDialogStoresAndAppliesSwitches() {
        val activity = start()
        // Clears the Observer start from launch, so the later nextStartedService check sees only
        // the start caused by the switch.
        shadowOf(app).clearStartedServices()
        val view = openDialog(activity, R.id.bottom_nav_settings, "SettingsDialog")
        val night = view.findViewById<SwitchCompat>(R.id.switchNightMode)
        val notifications = view.findViewById<SwitchCompat>(R.id.switchNotifications)
        // The defaults as stored: night mode off, notifications on.
        assertFalse(night.isChecked)
        assertTrue(notifications.isChecked)

        notifications.performClick()
        assertFalse(isNotificationEnabled(app))
        // Turning notifications off stores false and stops the Observer. Turning them on again
        // starts it.
        assertEquals(Observer::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        notifications.performClick()
        assertEquals(Observer::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        night.performClick()
        assertTrue(isNightMode(app))
        // performClick toggles the switch and fires its listener synchronously, so the stored
        // value and the default mode can be checked at once.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun moreDialogRatesAndSharesTheApp() {
        val activity = start()
        val view = openDialog(activity, R.id.bottom_nav_more, "MoreDialog")

        view.findViewById<Button>(R.id.btnRate).performClick()
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=app.status.saver", rate.dataString)

        view.findViewById<Button>(R.id.btnShareApp).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Only the end of the shared text is checked, so the rest of the link may change freely.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=app.status.saver"))
    }
}
