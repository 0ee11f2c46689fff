/*
 * Scan-completion callback that does nothing, for scans whose result is not needed.
 */
package ssa.prime.status.storage

import android.media.MediaScannerConnection
import android.net.Uri

internal object EmptyScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {

    }
}
