package app.prime.status.ui

import android.app.Activity
import android.content.Intent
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import ssa.prime.status.R
import ssa.prime.status.TestStorage
import ssa.prime.status.TestStorage.grantStorage
import ssa.prime.status.TestStorage.idle
import ssa.prime.status.TestStorage.write
import ssa.prime.status.model.MediaItem
import ssa.prime.status.storage.FileUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FullScreenActivityTest {

    private fun open(key: String, file: File, saved: Boolean = false): FullScreenActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FullScreenActivity::class.java)
                .putExtra(key, MediaItem(file.path, FileUtils.getMediaType(file)).toJson())
                .putExtra("TNAME", file.path)
                .putExtra("SAVED", saved)
        return Robolectric.buildActivity(FullScreenActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun FullScreenActivity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    @Test
    fun imageShowsInImageViewAndAdHides() {
        val (image) = write(TestStorage.statuses, "a.jpg")

        val activity = open("IMAGE", image)

        assertEquals("a.jpg", activity.title())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivImage).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vb).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun videoPlaysOnceItIsPrepared() {
        val (video) = write(TestStorage.statuses, "d.mp4")

        val activity = open("VIDEO", video)
        val player = shadowOf(activity.findViewById<VideoView>(R.id.vb))
        player.onPreparedListener.onPrepared(null)

        assertEquals("d.mp4", activity.title())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivImage).visibility)
        assertEquals("file://" + video.path, player.videoURIString)
        assertEquals(ShadowVideoView.START, player.currentVideoState)
    }

    @Test
    fun menuSavesAndShares() {
        val (image) = write(TestStorage.statuses, "a.jpg")
        val activity = open("IMAGE", image)

        shadowOf(activity).clickMenuItem(R.id.menu_save)
        assertEquals("a.jpg", File(TestStorage.saver, "a.jpg").readText())
        assertEquals(activity.getString(R.string.saved_to), ShadowToast.getTextOfLatestToast())

        shadowOf(activity).clickMenuItem(R.id.menu_share)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", share.type)
    }

    @Test
    fun savedCopyDeletesAndSavedTabReloads() {
        grantStorage()
        val (copy) = write(TestStorage.saver, "s.jpg")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.bottom_nav_saved
        idle()
        val list = main.findViewById<android.support.v7.widget.RecyclerView>(R.id.rvList)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val request = shadowOf(main).nextStartedActivityForResult

        val viewer = Robolectric.buildActivity(FullScreenActivity::class.java, request.intent).setup().get()
        idle()
        assertNotNull(viewer.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).icon)
        shadowOf(viewer).clickMenuItem(R.id.menu_save)

        assertFalse(copy.exists())
        assertEquals(viewer.getString(R.string.deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
        assertTrue(viewer.isFinishing)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvNoData).visibility)
    }
}
