/*
 * Scan-completion callback that writes the scanned path and resulting URI to the debug log.
 */
package ssa.prime.status.storage

import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log

internal object LogScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        Log.d("saveFile", path + " " + uri)
    }
}
