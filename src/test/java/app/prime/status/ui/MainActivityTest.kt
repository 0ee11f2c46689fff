/*
 * Exercises MainActivity end to end under Robolectric. Each test grants storage or leaves it
 * denied, writes named files into the statuses or StatusSaver folder and launches the activity
 * from its launcher intent, then switches tabs or taps row buttons, menus and the side drawer.
 * Results are read back through the GalleryAdapter's items, rows laid out by TestStorage.row,
 * intents recorded by the shadow, toasts, dialogs and log lines. Every file holds its own name as
 * text, so a copy or a shared stream can be matched by content.
 */
package app.prime.status.ui

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ssa.prime.status.R
import ssa.prime.status.TestStorage
import ssa.prime.status.TestStorage.grantStorage
import ssa.prime.status.TestStorage.idle
import ssa.prime.status.TestStorage.launchMain
import ssa.prime.status.TestStorage.write
import ssa.prime.status.gallery.GalleryAdapter
import ssa.prime.status.service.Observer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.rvList)

    /**
     * Items reduced to their file names and sorted, so assertions do not depend on the order the
     * activity lists files in.
     */
    private fun MainActivity.names() = (list().adapter as GalleryAdapter).items.map { File(it.source).name }.sorted()

    private fun MainActivity.row(position: Int) = TestStorage.row(this, position)

    /**
     * Selecting the item fires the navigation listener like a tap; idle then lets the new tab's
     * fragment load its list.
     */
    private fun MainActivity.showTab(id: Int) {
        findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
        idle()
    }

    /**
     * A visible no-data text is taken as the sign that the list is empty.
     */
    private fun MainActivity.noData() = findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE

    /**
     * Share actions are wrapped in a chooser; this checks the wrapper and returns the intent
     * inside, which holds the action, type and extras.
     */
    private fun chooserTarget(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun startShowsImageTabStartsObserverAndHidesAd() {
        grantStorage()
        // In the expected result, the image tab keeps .jpg, .png and .gif but drops .mp4 and also
        // the upper-case e.JPG, so extension matching is case sensitive.
        write(TestStorage.statuses, "a.jpg", "b.png", "c.gif", "d.mp4", "e.JPG")

        val activity = launchMain()

        assertEquals(listOf("a.jpg", "b.png", "c.gif"), activity.names())
        // Launching also creates the StatusSaver folder at the storage root.
        assertTrue(File(Environment.getExternalStorageDirectory(), "StatusSaver").isDirectory)
        // nextStartedService pops the earliest started service, which must be the observer.
        assertEquals(Observer::class.java.name,
                shadowOf(activity).nextStartedService.component!!.className)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun imageTabWithoutStatusesShowsNoData() {
        grantStorage()
        // Reading the getter creates the statuses folder empty, so the tab finds the folder but no
        // files.
        TestStorage.statuses

        assertTrue(launchMain().noData())
    }

    @Test
    fun videoTabListsOtherFilesWithPlayMark() {
        grantStorage()
        // .3gp counts as video along with .mp4, while the .jpg is left out.
        write(TestStorage.statuses, "a.jpg", "d.mp4", "e.3gp")
        val activity = launchMain()

        activity.showTab(R.id.bottom_nav_video)

        assertEquals(listOf("d.mp4", "e.3gp"), activity.names())
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.ivPlay).visibility)
    }

    @Test
    fun savedTabListsCopiesWithDeleteOnly() {
        grantStorage()
        // Images and videos in StatusSaver appear together in one saved list.
        write(TestStorage.saver, "s.jpg", "t.mp4")
        val activity = launchMain()

        activity.showTab(R.id.bottom_nav_saved)

        assertEquals(listOf("s.jpg", "t.mp4"), activity.names())
        val row = activity.row(0)
        // Saved rows offer only delete; download and share are hidden.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ivDelete).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivDownload).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivShare).visibility)
    }

    @Test
    fun tabAsksForStoragePermissionAndLoadsOnceGranted() {
        // Without grantStorage, launching finds the permission missing, shows no data and asks for
        // both storage permissions.
        write(TestStorage.statuses, "a.jpg")
        val activity = launchMain()
        assertTrue(activity.noData())
        val request = shadowOf(activity).lastRequestedPermission
        // Masked to the low 16 bits because FragmentActivity may pack a fragment index above them;
        // the activity asked with request code 101.
        assertEquals(101, request.requestCode and 0xffff)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                request.requestedPermissions.toList())

        // Robolectric does not answer the request, so the grant is made on the shadow and the
        // callback is called by hand.
        grantStorage()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

        assertEquals(listOf("a.jpg"), activity.names())
        assertFalse(activity.noData())
    }

    @Test
    fun saveFromRowCopiesAndSecondSaveRemoves() {
        grantStorage()
        write(TestStorage.statuses, "a.jpg")
        val activity = launchMain()
        val copy = File(TestStorage.saver, "a.jpg")

        // The first tap copies the status into StatusSaver under the same name.
        activity.row(0).findViewById<View>(R.id.ivDownload).performClick()
        assertEquals("a.jpg", copy.readText())
        assertEquals(activity.getString(R.string.saved_to), ShadowToast.getTextOfLatestToast())

        // A second tap on the same row, while the copy exists, removes it: download works as a
        // toggle.
        activity.row(0).findViewById<View>(R.id.ivDownload).performClick()
        assertFalse(copy.exists())
    }

    @Test
    fun shareFromRowSendsFileWithItsType() {
        grantStorage()
        val (image, video) = write(TestStorage.statuses, "a.jpg", "d.mp4")
        val activity = launchMain()

        // The image tab lists only a.jpg, so row 0 is the image; after switching to the video tab,
        // row 0 is d.mp4.
        activity.row(0).findViewById<View>(R.id.ivShare).performClick()
        val imageShare = chooserTarget(shadowOf(activity).nextStartedActivity)
        activity.showTab(R.id.bottom_nav_video)
        activity.row(0).findViewById<View>(R.id.ivShare).performClick()
        val videoShare = chooserTarget(shadowOf(activity).nextStartedActivity)

        // Other apps get a content URI, as Android 7+ refuses to hand them a file:// one.
        fun streamed(share: Intent) = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.let {
            assertEquals(ContentResolver.SCHEME_CONTENT, it.scheme)
            activity.contentResolver.openInputStream(it)!!.reader().readText()
        }
        assertEquals(Intent.ACTION_SEND, imageShare.action)
        assertEquals("image/jpeg", imageShare.type)
        assertEquals(image.readText(), streamed(imageShare))
        assertEquals("video/*", videoShare.type)
        assertEquals(video.readText(), streamed(videoShare))
    }

    @Test
    fun deleteFromSavedTabRemovesCopyAndReloads() {
        grantStorage()
        val (first, second) = write(TestStorage.saver, "s.jpg", "t.jpg")
        val activity = launchMain()
        activity.showTab(R.id.bottom_nav_saved)

        // Deleting reloads the list at once, so on the second tap row 0 is the remaining file.
        activity.row(0).findViewById<View>(R.id.ivDelete).performClick()
        assertEquals(1, activity.names().size)
        activity.row(0).findViewById<View>(R.id.ivDelete).performClick()

        assertFalse(first.exists() || second.exists())
        // After the last delete the reload finds the folder empty and shows the no-data text.
        assertTrue(activity.noData())
        assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowAndFullScreenButtonOpenViewerWithItem() {
        grantStorage()
        val (image) = write(TestStorage.statuses, "a.jpg")
        val activity = launchMain()

        activity.row(0).performClick()
        val fromRow = shadowOf(activity).nextStartedActivity
        activity.row(0).findViewById<View>(R.id.ivFullScreen).performClick()
        val fromButton = shadowOf(activity).nextStartedActivity

        assertEquals(FullScreenActivity::class.java.name, fromRow.component!!.className)
        // IMAGE only has to contain the path, while TNAME must equal it.
        assertTrue(fromRow.getStringExtra("IMAGE")!!.contains(image.path))
        assertEquals(image.path, fromRow.getStringExtra("TNAME"))
        // Tapping the row and tapping the full-screen button build the same IMAGE extra.
        assertEquals(fromRow.getStringExtra("IMAGE"), fromButton.getStringExtra("IMAGE"))
    }

    @Test
    fun bottomNavKeepsShownTabAndMenuButtonOpensDrawer() {
        grantStorage()
        val activity = launchMain()
        // The fragment shown at launch; reselecting its tab must not replace it.
        val shown = activity.supportFragmentManager.findFragmentById(R.id.container)

        activity.showTab(R.id.bottom_nav_image)
        assertSame(shown, activity.supportFragmentManager.findFragmentById(R.id.container))
        activity.showTab(R.id.bottom_nav_video)
        // Switching tabs swaps in a GalleryFragment whose mType is VIDEO.
        assertEquals(GalleryFragment.Companion.MediaType.VIDEO,
                (activity.supportFragmentManager.findFragmentById(R.id.container) as GalleryFragment).mType)

        // single() requires exactly one ImageButton in the toolbar, the navigation button that
        // opens the drawer.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer)
        // Opening the drawer is animated; each pass moves the main looper's clock 500 ms ahead and
        // lets computeScroll step the slide, and three passes let it finish.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun sideDrawerOpensScreensSharesAndRates() {
        val activity = launchMain()
        val menu = activity.findViewById<android.support.design.widget.NavigationView>(R.id.sideNav).menu
        val started = shadowOf(activity)

        // performIdentifierAction runs each item as if it were tapped, and each launch is then
        // popped from the shadow's queue in order.
        menu.performIdentifierAction(R.id.side_nav_settings, 0)
        assertEquals(SettingsActivity::class.java.name, started.nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.side_nav_about, 0)
        assertEquals(AboutActivity::class.java.name, started.nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.side_nav_share, 0)
        val share = chooserTarget(started.nextStartedActivity)
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text carries the app's details?id= listing path.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=ssa.prime.status"))
        menu.performIdentifierAction(R.id.side_nav_rate, 0)
        assertEquals(Uri.parse("market://details?id=ssa.prime.status"), started.nextStartedActivity.data)
    }

    @Test
    fun helpShowsInstructionsAndRateOpensMarket() {
        val activity = launchMain()

        shadowOf(activity).clickMenuItem(R.id.menu_help)
        // Help shows a support AlertDialog, whose title view is the support library's
        // R.id.alertTitle rather than an android.R id.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.instruction), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(activity.getString(R.string.instructions), dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertEquals(activity.getString(R.string.ok_caps), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())

        shadowOf(activity).clickMenuItem(R.id.menu_rate)
        assertEquals(Uri.parse("market://details?id=ssa.prime.status"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun screensAndActionsReachAnalytics() {
        grantStorage()
        write(TestStorage.statuses, "a.jpg")
        val activity = launchMain()
        activity.row(0).findViewById<View>(R.id.ivShare).performClick()
        activity.showTab(R.id.bottom_nav_saved)

        // The Answers stub logs each custom event name under this tag, so the list holds both the
        // tab loads and the screen and share events.
        val events = ShadowLog.getLogsForTag("Answers").map { it.msg }
        assertTrue(events.containsAll(listOf("loadImage", "MainActivity", "share", "loadSaved")))
    }
}
