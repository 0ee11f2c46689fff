/*
 * Builds AboutActivity fully under Robolectric and checks that the toolbar title reads "About" and
 * the version line reads "Status Saver v1.0". Both strings are literals, so a change to the
 * resources or the version name must be matched here.
 */
package app.prime.status.ui

import android.support.v7.widget.Toolbar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ssa.prime.status.R

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsTitleAndVersionLine() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

        assertEquals("About", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("Status Saver v1.0", activity.findViewById<TextView>(R.id.tv_app_version).text.toString())
    }
}
