package app.status.saver

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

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
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
    info.providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}
