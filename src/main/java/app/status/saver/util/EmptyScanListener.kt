package app.status.saver.util

import android.media.MediaScannerConnection
import android.net.Uri

/**
 * Scan-completion callback that ignores the result, for media scans whose outcome is not needed.
 */
internal object EmptyScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        // no-op
    }
}
