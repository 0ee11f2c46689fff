/*
 * Shared test helpers for the app's two folders, for writing files, granting storage, idling the
 * main looper, launching MainActivity and getting laid-out rows. The folder getters rebuild their
 * File from the current external storage root on every access and create it, so each test, which
 * gets its own root, writes where the app reads. Tests call grantStorage before launchMain when
 * the app should load its lists at once.
 */
package ssa.prime.status

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import app.prime.status.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The folders under Robolectric's external storage where the app reads statuses and keeps saved copies, and the rows that list them. */
object TestStorage {
    val statuses: File
        get() = File(Environment.getExternalStorageDirectory(), "Whatsapp/Media/.Statuses").apply { mkdirs() }
    val saver: File
        get() = File(Environment.getExternalStorageDirectory(), "StatusSaver").apply { mkdirs() }

    /**
     * Each file gets its own name as its text, so a copy or a shared stream can be checked by
     * content; the list keeps the order of the names, for destructuring.
     */
    fun write(dir: File, vararg names: String): List<File> = names.map { File(dir, it).apply { writeText(it) } }

    /**
     * Grants both storage permissions on the application's shadow, so the app's later permission
     * checks pass.
     */
    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Runs every task already due on the main looper without moving its clock ahead; delayed tasks
     * still wait.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * MainActivity from the launcher intent, as the phone opens it in a new process. FileProvider
     * caches the storage root in a static field, and Robolectric gives each test a new root in one
     * process, so the provider starts afresh.
     */
    fun launchMain(): MainActivity {
        val packages = RuntimeEnvironment.getApplication().packageManager
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // The provider is created with the manifest's info for the ssa.prime.status.provider
        // authority, so content URIs for shared files resolve through it.
        Robolectric.buildContentProvider(FileProvider::class.java)
                .create(packages.resolveContentProvider("ssa.prime.status.provider", PackageManager.GET_META_DATA)!!)
        val launcher = packages.getLaunchIntentForPackage("ssa.prime.status")
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get().also { idle() }
    }

    /** A row of the shown tab's list, laid out on a phone-sized screen. */
    fun row(activity: Activity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.rvList)
        // An exact 1080 by 1920 pass; RecyclerView binds rows only during layout, so without it,
        // or for a position that does not fit on screen, findViewHolderForAdapterPosition gives
        // null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
