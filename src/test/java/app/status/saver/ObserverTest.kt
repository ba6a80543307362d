/*
 * Robolectric tests of the Observer service. It runs in the foreground and stores the newest
 * status file's modified time as a baseline. It posts a notification when a newer file appears and
 * retries when storage permission is missing. A boot broadcast starts it only when notifications
 * are on and no instance runs. Time is moved on through the main looper's clock, so delayed checks
 * run without real waiting.
 */
package app.status.saver

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import app.status.saver.service.Observer
import app.status.saver.ui.MainActivity
import app.status.saver.util.getLastModified
import app.status.saver.util.setNotificationEnabled
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ObserverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Kept so tearDown can destroy the service. Tests that destroy it themselves set it back to
     * null.
     */
    private var controller: ServiceController<Observer>? = null

    // Destroying the service clears the static Observer.getInstance(), so no test depends on order.
    @After
    fun tearDown() {
        controller?.destroy()
    }

    private fun startObserver(): Observer =
        Robolectric.buildService(Observer::class.java).also { controller = it }
            .create().startCommand(0, 1).get()

    private fun grantStorage() = shadowOf(app).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    )

    private fun statusFile(name: String, modified: Long) =
        File(Environment.getExternalStorageDirectory(), "Whatsapp/Media/.Statuses/$name").apply {
            parentFile!!.mkdirs()
            writeText(name)
            // The modified time is set by hand, so each file's order against the stored baseline
            // is fixed.
            setLastModified(modified)
        }

    @Test
    fun runsInForegroundStoresBaselineThenNotifiesNewerFileUntilDestroyed() {
        grantStorage()
        statusFile("old.jpg", 1_000_000_000_000L)
        val service = startObserver()
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("Status Saver is running", shadowOf(foreground).contentTitle)

        looper.idle()
        assertEquals(1_000_000_000_000L, getLastModified(app))
        // The first scan only records the baseline, and the file already there triggers no
        // notification.
        assertNull(nm.getNotification(101))

        // This file is 600,000 ms newer than the baseline. Five seconds of looper time is enough
        // for the next check to find it and update the stored time.
        statusFile("new.mp4", 1_000_000_600_000L)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(1_000_000_600_000L, getLastModified(app))
        val notification = nm.getNotification(101)
        assertEquals("New image/video available", shadowOf(notification).contentTitle)
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className
        )

        controller!!.destroy()
        controller = null
        statusFile("newer.jpg", 1_000_001_200_000L)
        looper.idleFor(Duration.ofSeconds(10))
        // Ten more seconds after destroy leave the stored time at the second file's value, so the
        // checks stop with the service.
        assertEquals(1_000_000_600_000L, getLastModified(app))
    }

    @Test
    fun withoutStoragePermissionReadsNothingAndRetries() {
        statusFile("old.jpg", 1_000_000_000_000L)
        startObserver()

        looper.idle()
        // 0 means nothing was stored, because without permission the folder is not read.
        assertEquals(0L, getLastModified(app))

        grantStorage()
        looper.idleFor(Duration.ofSeconds(5))
        // Once permission is granted, a later check within five seconds reads the folder.
        assertEquals(1_000_000_000_000L, getLastModified(app))
    }

    @Test
    fun bootStartsObserverOnlyWhenEnabledAndNoneRuns() {
        // Sends the boot broadcast and idles, so the receiver has run before the check.
        val boot = { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); looper.idle() }

        setNotificationEnabled(app, false)
        boot()
        assertNull(shadowOf(app).nextStartedService)

        setNotificationEnabled(app, true)
        startObserver()
        boot()
        // With notifications on but an Observer already running, the broadcast starts no second
        // one.
        assertNull(shadowOf(app).nextStartedService)

        controller!!.destroy()
        controller = null
        boot()
        assertEquals(Observer::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
