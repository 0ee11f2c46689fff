/*
 * Drives FullScreenActivity the way the app reaches it: MainActivity is launched with storage
 * granted, a tab is chosen and its first row is tapped, and the intent that tap started is
 * replayed into a new FullScreenActivity. The tests check how an image, a video and a saved copy
 * are shown, and what the toolbar menu's save, share and delete do to files, toasts and the
 * activity result. Files come from TestStorage, and each one holds its own name as text.
 */
package app.prime.status.ui

import android.app.Activity
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import ssa.prime.status.R
import ssa.prime.status.TestStorage
import ssa.prime.status.TestStorage.grantStorage
import ssa.prime.status.TestStorage.idle
import ssa.prime.status.TestStorage.launchMain
import ssa.prime.status.TestStorage.write
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FullScreenActivityTest {

    /** MainActivity on the given tab, after a tap on its first row. */
    private fun tapFirstRow(tab: Int): MainActivity {
        grantStorage()
        val main = launchMain()
        // Setting selectedItemId fires the navigation listener as a tap would; idle lets the tab's
        // list load before row 0 is looked up.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = tab
        idle()
        TestStorage.row(main, 0).performClick()
        return main
    }

    /**
     * Each test opens the viewer through here, so it gets exactly the extras MainActivity put in;
     * idle runs posted work such as the ad stub's failure callback.
     */
    private fun open(intent: Intent): FullScreenActivity =
            Robolectric.buildActivity(FullScreenActivity::class.java, intent).setup().get().also { idle() }

    private fun FullScreenActivity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    @Test
    fun imageShowsInImageViewAndAdHides() {
        write(TestStorage.statuses, "a.jpg")

        val activity = open(shadowOf(tapFirstRow(R.id.bottom_nav_image)).nextStartedActivity)

        assertEquals("a.jpg", activity.title())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivImage).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vb).visibility)
        // The ad view is gone because the stub's failed load was delivered during open's idle.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun videoPlaysOnceItIsPrepared() {
        // Destructuring takes the only written file, kept to check the video URI.
        val (video) = write(TestStorage.statuses, "d.mp4")

        val activity = open(shadowOf(tapFirstRow(R.id.bottom_nav_video)).nextStartedActivity)
        val player = shadowOf(activity.findViewById<VideoView>(R.id.vb))
        // Robolectric never prepares media by itself, so the test calls the activity's listener,
        // and the state check then shows what that listener did.
        player.onPreparedListener.onPrepared(null)

        assertEquals("d.mp4", activity.title())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivImage).visibility)
        assertEquals("file://" + video.path, player.videoURIString)
        assertEquals(ShadowVideoView.START, player.currentVideoState)
    }

    @Test
    fun menuSavesAndShares() {
        write(TestStorage.statuses, "a.jpg")
        val activity = open(shadowOf(tapFirstRow(R.id.bottom_nav_image)).nextStartedActivity)

        shadowOf(activity).clickMenuItem(R.id.menu_save)
        // The copy's text equals its name because write stores each name as the file's content.
        assertEquals("a.jpg", File(TestStorage.saver, "a.jpg").readText())
        assertEquals(activity.getString(R.string.saved_to), ShadowToast.getTextOfLatestToast())

        shadowOf(activity).clickMenuItem(R.id.menu_share)
        // Share goes through a chooser whose wrapped intent carries the type; a .jpg gives
        // image/jpeg.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", share.type)
    }

    @Test
    fun savedCopyDeletesAndSavedTabReloads() {
        val (copy) = write(TestStorage.saver, "s.jpg")
        val main = tapFirstRow(R.id.bottom_nav_saved)
        // The saved tab opens the viewer for a result, so MainActivity can reload after the copy
        // is deleted.
        val request = shadowOf(main).nextStartedActivityForResult
        // Only the low 16 bits are compared, because FragmentActivity packs a fragment index into
        // the upper bits when a fragment starts an activity.
        assertEquals(1, request.requestCode and 0xffff)

        val viewer = open(request.intent)
        assertNotNull(viewer.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).icon)
        // For a saved copy the same menu item deletes the file instead of saving it.
        shadowOf(viewer).clickMenuItem(R.id.menu_save)

        assertFalse(copy.exists())
        assertEquals(viewer.getString(R.string.deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
        assertTrue(viewer.isFinishing)
        // Robolectric does not route the result back by itself, so it is handed to MainActivity,
        // whose reload finds the folder empty and shows the no-data text.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvNoData).visibility)
    }
}
