/*
 * Builds the path from the external storage root plus "/StatusSaver" and creates it, with any
 * missing parents, only when it is absent, so an existing folder is left alone.
 */
package ssa.prime.status.storage

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Prepares the app's storage at start: the StatusSaver folder that saved copies go to.
 */
object Setup {

    fun setup(context: Context) {
        val saverDir = File(Environment.getExternalStorageDirectory().toString() + "/StatusSaver")
        if (!saverDir.exists()) {
            saverDir.mkdirs()
        }
    }
}
