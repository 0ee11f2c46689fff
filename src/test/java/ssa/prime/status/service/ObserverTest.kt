/*
 * Tests the Observer service's polling and the receiver that starts it. As the first test drives
 * it, the started observer records the newest status file's modification time, notifies on a clock
 * step only when a newer file has appeared, and stops polling once destroyed; the recorded time is
 * read back through FileUtils. The second test checks that StartUpReceiver ignores other
 * broadcasts and starts the observer on boot only when notifications are enabled.
 */
package ssa.prime.status.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ssa.prime.status.R
import ssa.prime.status.TestStorage
import ssa.prime.status.TestStorage.grantStorage
import ssa.prime.status.TestStorage.idle
import ssa.prime.status.TestStorage.write
import ssa.prime.status.receiver.StartUpReceiver
import ssa.prime.status.storage.FileUtils
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ObserverTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Built but not created here; the After hook destroys it whatever state a test left it in.
     */
    private val observer = Robolectric.buildService(Observer::class.java)
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    @After
    fun stopObserver() {
        observer.destroy()
    }

    /**
     * Moves the main looper's clock 5 s ahead and runs every task due in that span, which the
     * tests rely on to cover one polling round.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))

    @Test
    fun firstTickRemembersNewestNewerFileNotifiesAndDestroyStopsPolling() {
        grantStorage()
        // a.jpg gets 1,000,000 ms and b.jpg 1,001,000 ms, so b.jpg is the newest.
        write(TestStorage.statuses, "a.jpg", "b.jpg").forEachIndexed { i, file -> file.setLastModified(1_000_000L + i * 1000) }

        observer.create().startCommand(0, 1)
        idle()
        // Starting the observer records the newest existing time, 1,001,000, and files already
        // present raise no notification.
        assertEquals(1_001_000L, FileUtils.getLastModified(context))
        tick()
        assertTrue(notifications.allNotifications.isEmpty())

        // A file at 2,000,000 ms is newer than the recorded time, so the next tick notifies and
        // records it.
        write(TestStorage.statuses, "c.mp4").single().setLastModified(2_000_000L)
        tick()

        // 101 is the id the observer posts its notification under.
        val notification = notifications.getNotification(101)
        assertEquals(context.getString(R.string.new_image_video_available), shadowOf(notification).contentTitle)
        assertEquals(context.getString(R.string.click_to_save_them), shadowOf(notification).contentText)
        assertEquals(context.getString(R.string.channel_name), manager.getNotificationChannel(notification.channelId).name)
        // Tapping the notification opens MainActivity; the class is compared by name.
        assertEquals(MainActivityName, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(2_000_000L, FileUtils.getLastModified(context))

        // After destroy, a newer file goes unseen and the recorded time stays at 2,000,000.
        observer.destroy()
        write(TestStorage.statuses, "d.jpg").single().setLastModified(3_000_000L)
        tick()
        assertEquals(2_000_000L, FileUtils.getLastModified(context))
    }

    @Test
    fun bootStartsObserverOnlyWhenNotificationsAreOn() {
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // A time-changed broadcast starts nothing, even with nothing stored yet.
        StartUpReceiver().onReceive(context, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(app.nextStartedService)
        // Boot with notifications off starts nothing; with them on, it starts Observer.
        FileUtils.setNotificationEnabled(context, false)
        StartUpReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(app.nextStartedService)

        FileUtils.setNotificationEnabled(context, true)
        StartUpReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(Observer::class.java.name, app.nextStartedService.component!!.className)
    }

    private companion object {
        const val MainActivityName = "app.prime.status.ui.MainActivity"
    }
}
