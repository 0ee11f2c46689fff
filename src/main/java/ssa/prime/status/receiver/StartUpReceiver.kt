/*
 * After boot, starts the Observer service if no instance is running and the notification setting
 * is enabled; that setting defaults to on. Any other broadcast is ignored.
 */
package ssa.prime.status.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ssa.prime.status.service.Observer
import ssa.prime.status.storage.FileUtils

class StartUpReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && intent.action != null
                && intent.action == Intent.ACTION_BOOT_COMPLETED &&
                Observer.getInstance() == null) {
            if (context == null) {
                throw NullPointerException()
            }
            if (FileUtils.isNotificationEnabled(context)) {
                val intentObserver = Intent(context, Observer::class.java)
                context.startService(intentObserver)
            }
        }
    }
}
