/*
 * Reads and writes flags in the "status" shared preferences, lists files in the WhatsApp statuses
 * folder as gallery items, and saves, deletes and shares them. getImages and getVideos both rescan
 * through loadGalleryItems and then filter by the type getMediaType takes from the extension.
 * Saved copies sit in a StatusSaver folder on external storage and are matched only by file name.
 * Each file action ends by logging a named custom event.
 */
package app.status.saver.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import app.status.saver.R
import app.status.saver.model.GalleryItem
import app.status.saver.ui.GalleryFragment

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import java.io.File
import java.util.ArrayList

private val TAG = "utils"

/**
 * apply writes asynchronously, and getLastModified returns 0 until a value has been stored.
 */
fun setLastModified(context: Context, value: Long) {
    val editor = context.getSharedPreferences("status", Context.MODE_PRIVATE).edit()
    editor.putLong("lastmodified", value)
    editor.apply()
}

fun setNightMode(context: Context, isEnabled: Boolean) {
    val editor = context.getSharedPreferences("status", Context.MODE_PRIVATE).edit()
    editor.putBoolean("night_mode_enabled", isEnabled)
    editor.apply()
}

fun getLastModified(context: Context): Long {
    val prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE)
    return prefs.getLong("lastmodified", 0L)
}

fun isNightMode(context: Context): Boolean {
    val prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE)
    return prefs.getBoolean("night_mode_enabled", false)
}

/**
 * Notifications count as enabled until a value is stored.
 */
fun isNotificationEnabled(context: Context): Boolean {
    val prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE)
    return prefs.getBoolean("notification_enabled", true)
}

fun getVideos(context: Context): List<GalleryItem> = loadGalleryItems(context)
    .filter {
        it.type == GalleryFragment.Companion.MediaType.VIDEO
    }

fun setNotificationEnabled(context: Context, isEnabled: Boolean) {
    val editor = context.getSharedPreferences("status", Context.MODE_PRIVATE).edit()
    editor.putBoolean("notification_enabled", isEnabled)
    editor.apply()
}

fun getImages(context: Context): List<GalleryItem> = loadGalleryItems(context)
    .filter { it.type == GalleryFragment.Companion.MediaType.IMAGE }

/**
 * The file is used only for its name, so this removes the StatusSaver copy of the same name. The
 * scan tells the media store that the path changed. Exceptions are swallowed, and the event is
 * logged even if nothing was deleted.
 */
fun deleteFile(context: Context, file: File?) {
    if (file == null) return
    try {
        val path = Environment.getExternalStorageDirectory().toString() + "/StatusSaver/" + file.name
        val dest = File(path)
        if (dest.exists()) {
            dest.delete()
        }
        MediaScannerConnection.scanFile(
            context, arrayOf(dest.path), arrayOf("image/*"), LogScanListener
        )

    } catch (e: Exception) {
    }
    logEvent("deleteFile")

}

// Saving an already saved file removes the saved copy instead. Returns false when it fails, and
// then logs no event.
fun saveFile(context: Context, file: File?): Boolean {
    if (file == null) return false
    try {
        val path = Environment.getExternalStorageDirectory().toString() + "/StatusSaver/" + file.name
        if (File(path).exists()) {
            File(path).delete()
        } else {
            val dest = File(Environment.getExternalStorageDirectory().toString() + "/StatusSaver/" + file.name)
            // copyTo creates the StatusSaver folder when it is missing, and any I/O error reaches
            // the catch block, which returns false.
            file.copyTo(dest)
            // Registers the new copy with the media store so gallery apps can list it.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(dest.path),
                arrayOf("image/*"),
                EmptyScanListener
            )
        }
    } catch (e: Exception) {
        return false
    }
    logEvent("Save")
    return true
}

fun shareFile(context: Context, file: File?) {
    if (file == null) {
        Log.d(TAG, "File is null. Returning....")
        return
    }
    try {
        val share = Intent(Intent.ACTION_SEND)


        // Uses the same extension set as getMediaType, and any other file is offered as video.
        if (file.extension == "jpg" || file.extension == "png" || file.extension == "gif") {
            share.type = "image/jpeg"
        } else {
            share.type = "video/*"
        }


        // Gives the receiving app read access to the content URI without it needing storage
        // permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The authority is the package name plus ".fileprovider". A file outside the provider's
        // configured roots throws, which the catch below prints.
        val uri = FileProvider.getUriForFile(
            context, context.applicationContext.packageName + ".fileprovider",
            file
        )
        share.putExtra(Intent.EXTRA_STREAM, uri)
        context.startActivity(Intent.createChooser(share, context.getString(R.string.share)))
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Logged even when building the share intent failed.
    logEvent("share")
}


private fun loadGalleryItems(context: Context): List<GalleryItem> {
    // Both storage permissions must already be granted; otherwise an empty list comes back and
    // nothing is requested.
    if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        val directory = Environment.getExternalStorageDirectory().toString() + "/Whatsapp/Media/.Statuses"
        val f = File(directory)
        val items = mutableListOf<GalleryItem>()
        // listFiles returns null when the folder is missing or unreadable, and that yields an
        // empty list.
        val files: Array<File>? = f.listFiles()
        if (files != null) {
            for (file in files) {
                // Only the .nomedia marker is skipped, so any other entry, including a subfolder,
                // becomes an item.
                if (file.name != ".nomedia") {
                    val src = file.path
                    val type = getMediaType(file)
                    items.add(
                        GalleryItem(
                            src,
                            type
                        )
                    )
                }
            }
        }
        return items
    } else {
        return ArrayList()
    }
}

/**
 * The match is case-sensitive, so "a.JPG" is classed as VIDEO.
 */
fun getMediaType(file: File) = if (file.extension == "jpg" || file.extension == "png" || file.extension == "gif") {
    GalleryFragment.Companion.MediaType.IMAGE
} else {
    GalleryFragment.Companion.MediaType.VIDEO
}

fun logEvent(event: String) {
    // Sends the event through the Answers singleton, with the name as its only data.
    Answers.getInstance().logCustom(CustomEvent(event))
}
