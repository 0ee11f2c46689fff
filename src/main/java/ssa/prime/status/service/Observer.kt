/*
 * Background service that polls the statuses folder on external storage every 5 seconds through a
 * main-thread Handler. It posts a notification when files newer than the stored timestamp appear.
 * The timestamp lives in shared preferences through FileUtils, so it survives restarts, and zero
 * means nothing has been recorded yet. The companion instance is set on start and cleared on
 * destroy, which lets StartUpReceiver see whether the service is running.
 */
package ssa.prime.status.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import ssa.prime.status.R
import ssa.prime.status.storage.FileUtils
import app.prime.status.ui.MainActivity
import java.io.File

class Observer : Service() {

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The channel creation and the notification builder both use this id, so they must share the
     * same value.
     */
    private val channelId = "miscelleneous"

    // Bound to the main thread, where the service is created, so polling and file listing run
    // there. Each onStartCommand posts one more loop; onDestroy removes them all.
    private val handler = Handler()

    companion object {
        // Holds the last started service; null before any start and after destroy.
        private var instance: Observer? = null

        fun getInstance(): Observer? {
            return instance
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this

        handler.post(object : Runnable {
            override fun run() {
                val hasWritePermission = ContextCompat.checkSelfPermission(this@Observer, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                val hasReadPermission = ContextCompat.checkSelfPermission(this@Observer, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                // Without both permissions, the loop only reschedules itself and checks again
                // after 5000 ms.
                if (hasWritePermission && hasReadPermission) {
                    val file = File(Environment.getExternalStorageDirectory().toString() + "/Whatsapp/Media/.Statuses")
                    val lastModified = FileUtils.getLastModified(this@Observer)
                    // Creates the folder when it is missing so the listing below can succeed.
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    val files = file.list()
                    if (files == null) {
                        return
                    }
                    var changed: Boolean
                    // After the first run, newer files trigger one notification and the newest
                    // of them stores its timestamp, so a later tick does not notify again for them.
                    if (lastModified != 0L) {
                        // Example: with 1000 stored and files at 900, 1200 and 1500, changed
                        // becomes true and newest becomes 1500. One notification fires and 1500 is
                        // stored, so a next tick with no newer file stays quiet.
                        changed = false
                        var newest = lastModified
                        for (fname in files) {
                            val inFile = File(file.path + "/" + fname)
                            if (inFile.lastModified() > newest) {
                                changed = true
                                newest = inFile.lastModified()
                            }
                        }
                        if (changed) {
                            FileUtils.setLastModified(this@Observer, newest)
                            showNotification()
                        }
                    } else {
                        // First run: only remember the newest timestamp
                        var maxLastModified = 0L
                        for (fname in files) {
                            val inFile = File(file.path + "/" + fname)
                            val lm = inFile.lastModified()
                            maxLastModified = Math.max(lm, maxLastModified)
                        }
                        FileUtils.setLastModified(this@Observer, maxLastModified)
                    }
                    // Re-posts this same Runnable, which keeps the loop going until onDestroy
                    // removes it.
                    handler.postDelayed(this, 5000)
                } else {
                    handler.postDelayed(this, 5000)
                }
            }
        })
        // START_STICKY asks the system to recreate the service after killing it. That calls
        // onStartCommand again and restarts polling.
        return Service.START_STICKY
    }

    private fun showNotification() {
        // The channel is created before every notification; registering an existing channel id
        // again is allowed.
        createNotificationChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses the pending
        // intent with request code 101.
        val pendingIntent = PendingIntent.getActivity(this, 101, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT, null)

        val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.new_image_video_available))
                .setContentText(getString(R.string.click_to_save_them))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()

        // The fixed id 101 makes each new notification replace the previous one instead of
        // stacking.
        NotificationManagerCompat.from(this).notify(101, builder)
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description
            // Register the channel with the system
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every loop posted by each onStartCommand, which stops polling.
        handler.removeCallbacksAndMessages(null)
        instance = null
    }
}
