/*
 * Checks that saving the settings screen stores the notification switch, starts or stops the
 * Observer service to match, and finishes the activity. The service is built by Robolectric's
 * controller so the test can start it, see it stop itself and destroy it; the After hook destroys
 * it again so no observer outlives a test.
 */
package app.prime.status.ui

import android.widget.Button
import android.widget.Switch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ssa.prime.status.R
import ssa.prime.status.service.Observer
import ssa.prime.status.storage.FileUtils

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * One controller per test; create and startCommand run only when a test calls them.
     */
    private val observer = Robolectric.buildService(Observer::class.java)

    @After
    fun stopObserver() {
        observer.destroy()
    }

    private fun saveWith(checked: Boolean): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<Switch>(R.id.switch_notification).isChecked = checked
        activity.findViewById<Button>(R.id.btnSave).performClick()
        return activity
    }

    @Test
    fun saveOffStopsObserverAndOnStartsIt() {
        val shown = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // With nothing saved yet, the switch starts checked.
        assertTrue(shown.findViewById<Switch>(R.id.switch_notification).isChecked)
        observer.create().startCommand(0, 1)

        val off = saveWith(false)
        assertFalse(FileUtils.isNotificationEnabled(off))
        // Saving with the switch off asks the running service to stop itself.
        assertTrue(shadowOf(observer.get()).isStoppedBySelf)
        assertTrue(off.isFinishing)

        // Destroying clears Observer's static instance, so saving with the switch on finds no
        // observer running and has to start it.
        observer.destroy()
        assertNull(Observer.getInstance())
        val on = saveWith(true)
        assertTrue(FileUtils.isNotificationEnabled(on))
        assertEquals(Observer::class.java.name, shadowOf(on).nextStartedService.component!!.className)
        assertTrue(on.isFinishing)
    }
}
