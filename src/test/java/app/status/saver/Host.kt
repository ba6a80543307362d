/*
 * Helpers shared by the Robolectric tests. One prepares the content providers that a real start
 * would create, and the other checks a share sent through the app's FileProvider.
 */
package app.status.saver

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the part of Android's start that Robolectric leaves out: creates the content providers
 * that the manifest declares (the FileProvider and Coil's provider, which hands Coil its context).
 */
fun installProviders() {
    // Robolectric gives each test a new storage folder, while FileProvider keeps the roots it found
    // for the life of the process: drop them, as a new process would.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    val app = RuntimeEnvironment.getApplication()
    // GET_PROVIDERS fills info.providers with the manifest's entries. It is null when the manifest
    // declares none, and the loop is then skipped.
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
    info.providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/** Checks that the activity started a chooser sending the file as a content uri of the app's FileProvider. */
fun assertSharedThroughFileProvider(activity: Activity, type: String) {
    // nextStartedActivity takes the oldest started intent off the queue, so a second call sees the
    // one after it.
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals(type, send.type)
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    // Only the scheme and authority are compared, so any path the provider chose for the file
    // passes.
    assertEquals("content://app.status.saver.fileprovider", "${uri.scheme}://${uri.authority}")
}
