package ssa.prime.status

import android.Manifest
import android.os.Environment
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The folders under Robolectric's external storage where the app reads statuses and keeps saved copies. */
object TestStorage {
    val statuses: File
        get() = File(Environment.getExternalStorageDirectory(), "Whatsapp/Media/.Statuses").apply { mkdirs() }
    val saver: File
        get() = File(Environment.getExternalStorageDirectory(), "StatusSaver").apply { mkdirs() }

    fun write(dir: File, vararg names: String): List<File> = names.map { File(dir, it).apply { writeText(it) } }

    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
