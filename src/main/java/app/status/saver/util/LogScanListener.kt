package app.status.saver.util

import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log

/**
 * Media scan callback that writes the scanned path and the resulting content URI to the debug log.
 */
internal object LogScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        Log.d("saveFile", "${path} ${uri}")
    }
}
