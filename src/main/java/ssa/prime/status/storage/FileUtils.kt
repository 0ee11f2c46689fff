/*
 * Storage helpers shared by the screens and the Observer service. Settings live in the "status"
 * shared preferences. One is the last seen modification time, whose default of 0 tells Observer no
 * scan has run yet. The other is the notification switch, which defaults to on. Media listing
 * reads the statuses folder and sorts items into image or video by extension. Save, delete and
 * share work on a separate StatusSaver folder keyed by file name, and each action is logged.
 */
package ssa.prime.status.storage

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import ssa.prime.status.Application
import ssa.prime.status.R
import ssa.prime.status.model.MediaItem
import app.prime.status.ui.GalleryFragment
import java.io.File

object FileUtils {

    fun setLastModified(context: Context, lastModified: Long) {
        // All keys share the "status" file that Observer also reads.
        val prefs: SharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putLong("lastmodified", lastModified)
        // apply writes to disk asynchronously, but a read right after still sees the new value
        // from memory.
        editor.apply()
    }

    fun setNotificationEnabled(context: Context, enabled: Boolean) {
        val prefs: SharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putBoolean("notification_enabled", enabled)
        editor.apply()
    }

    fun getLastModified(context: Context): Long {
        val prefs: SharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE)
        return prefs.getLong("lastmodified", 0L)
    }

    fun isNotificationEnabled(context: Context): Boolean {
        val prefs: SharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE)
        return prefs.getBoolean("notification_enabled", true)
    }

    private fun loadStatuses(context: Context): List<MediaItem> {
        val resultMediaItems: MutableList<MediaItem> = ArrayList()
        val hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasReadPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Both permissions are required; without them the list comes back empty instead of
        // failing.
        if (hasWritePermission && hasReadPermission) {
            val basePath = Environment.getExternalStorageDirectory().toString() + "/Whatsapp/Media/.Statuses"
            val folder = File(basePath)
            val files = folder.listFiles()
            // listFiles gives null when the folder is missing or unreadable, which also yields an
            // empty list.
            if (files != null) {
                for (inFile in files) {
                    val source = inFile.path
                    val type = getMediaType(inFile)
                    resultMediaItems.add(MediaItem(source, type))
                }
            }
        }
        return resultMediaItems
    }

    fun getMediaType(file: File): GalleryFragment.Companion.MediaType {
        // The comparison is exact and case-sensitive: "a.png" is IMAGE, while "a.mp4", "a.PNG" and
        // a name with no extension are VIDEO.
        return if (file.extension == "jpg" || file.extension == "png" || file.extension == "gif") {
            GalleryFragment.Companion.MediaType.IMAGE
        } else {
            GalleryFragment.Companion.MediaType.VIDEO
        }
    }

    fun getImageStatuses(context: Context): List<MediaItem> {
        // Each call lists the folder anew, so the image and video lists come from separate scans.
        val mediaItems = loadStatuses(context)
        val result = ArrayList<MediaItem>()
        for (mediaItem in mediaItems) {
            if (mediaItem.type == GalleryFragment.Companion.MediaType.IMAGE) {
                result.add(mediaItem)
            }
        }
        return result
    }

    fun saveFile(context: Context, file: File?) {
        if (file == null) return
        try {
            // Saved copies go to the StatusSaver folder under the source's file name; copyTo
            // creates any missing parent folders.
            val mediaFile = File(Environment.getExternalStorageDirectory().toString() + "/StatusSaver/" + file.name)
            // An already saved copy is removed instead of being copied again
            if (mediaFile.exists()) {
                mediaFile.delete()
            } else {
                file.copyTo(mediaFile)
                // The scan makes the new copy visible to the media index; its result is ignored.
                MediaScannerConnection.scanFile(context, arrayOf(mediaFile.path), arrayOf("image/*"), EmptyScanListener)
            }
        } catch (e: Exception) {
        }

        // Logged even when the copy threw, because exceptions are swallowed above.
        Application.logEvent("Save")
    }

    fun deleteFile(context: Context, file: File?) {
        if (file == null) return
        try {
            // Deletes the saved copy with the matching name, not the file passed in: for
            // ".../.Statuses/abc.jpg" it removes "StatusSaver/abc.jpg".
            val mediaFile = File(Environment.getExternalStorageDirectory().toString() + "/StatusSaver/" + file.name)
            if (mediaFile.exists()) {
                mediaFile.delete()
            }
            // Scans the path even when nothing was there, so the media index drops any stale
            // entry.
            MediaScannerConnection.scanFile(context, arrayOf(mediaFile.path), arrayOf("image/*"), LogScanListener)

        } catch (e: Exception) {
        }

        Application.logEvent("deleteFile")
    }

    fun shareFile(context: Context, file: File?) {
        if (file == null) return
        try {

            val share = Intent(Intent.ACTION_SEND)
            // Uses the same extension set as getMediaType, and every image type is shared as
            // image/jpeg.
            if (file.extension == "jpg" || file.extension == "png" || file.extension == "gif") {
                share.type = "image/jpeg"
            } else {
                share.type = "video/*"
            }
            // The grant lets the receiving app read the content URI.
            share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // FileProvider needs a provider declared with the authority package name plus
            // ".provider", covering this file's folder.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".provider", file))
            context.startActivity(Intent.createChooser(share, context.getString(R.string.share)))
        } catch (exc: Exception) {
        }

        Application.logEvent("share")
    }

    fun getVideoStatuses(context: Context): List<MediaItem> {
        val mediaItems = loadStatuses(context)
        val result = ArrayList<MediaItem>()
        for (mediaItem in mediaItems) {
            if (mediaItem.type == GalleryFragment.Companion.MediaType.VIDEO) {
                result.add(mediaItem)
            }
        }
        return result
    }
}
