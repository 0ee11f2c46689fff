/*
 * Shows one status item full screen, with a banner ad. The item comes from a JSON extra and is
 * shown as a Glide-loaded image or as a video with playback controls. The SAVED extra turns the
 * first menu item from save into delete. Saving copies the file into the saved folder. Deleting
 * removes that copy, returns RESULT_OK and closes the screen. Share hands the file to a chooser
 * through FileUtils.
 */
package app.prime.status.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.activity_full_screen.*
import ssa.prime.status.Application
import ssa.prime.status.R
import ssa.prime.status.model.MediaItem
import ssa.prime.status.storage.FileUtils
import ssa.prime.status.storage.GlideApp
import app.prime.status.ui.GalleryFragment
import java.io.File

class FullScreenActivity : AppCompatActivity() {

    /**
     * Null only when neither extra parses, and menu actions then return without effect.
     */
    private var currentItem: MediaItem? = null
    private var saved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen)
        setSupportActionBar(toolbar)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The IMAGE extra is tried first, and VIDEO only when it yields null; either holds a
        // MediaItem as JSON.
        currentItem = MediaItem.fromJson(intent?.getStringExtra("IMAGE"))

        if (currentItem == null) {
            currentItem = MediaItem.fromJson(intent?.getStringExtra("VIDEO"))
        }


        toolbar.title = File(currentItem?.source).name
        // Uses the caller's TNAME extra so a shared-element transition from the caller can land on
        // the image view.
        ViewCompat.setTransitionName(ivImage, intent.getStringExtra("TNAME"))

        // Chosen by file extension alone: "a.png" shows in ivImage, while "a.mp4" plays in the
        // video view.
        if (FileUtils.getMediaType(File(currentItem?.source)) == GalleryFragment.Companion.MediaType.IMAGE) {
            GlideApp.with(this)
                    .load(currentItem?.source)
                    .into(ivImage)
        } else {
            ivImage.visibility = View.GONE
            vb.visibility = View.VISIBLE
            // The source is a plain path, so the file scheme is prefixed to build a URI.
            vb.setVideoURI(Uri.parse("file://" + currentItem?.source))

            // The controller is attached only once the video is prepared, and then playback
            // starts.
            vb.setOnPreparedListener { mp ->
                val mediaController = MediaController(this)
                vb.setMediaController(mediaController)
                mediaController.setAnchorView(vb)
                vb.start()
            }
        }
        saved = intent.getBooleanExtra("SAVED", false)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // A failed load hides the ad view so it takes no room.
        adView.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(i: Int) {
                super.onAdFailedToLoad(i)
                adView.visibility = View.GONE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        Application.logEvent("FullScreenActivity")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_full_screen, menu)

        // Relies on saved having been read in onCreate; the same item then acts as delete in
        // onOptionsItemSelected.
        if (saved) {
            menu?.getItem(0)?.setIcon(R.drawable.ic_delete_white_24dp)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (currentItem == null) {
            return true
        }


        when (item?.itemId) {
            R.id.menu_save -> {
                if (!saved) {
                    FileUtils.saveFile(this, File(currentItem?.source))
                    Toast.makeText(this, getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                } else {
                    FileUtils.deleteFile(this, File(currentItem?.source))
                    Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                    // RESULT_OK tells the caller that the saved copy was deleted.
                    setResult(Activity.RESULT_OK)
                    onBackPressed()
                }

            }
            R.id.menu_share -> {
                FileUtils.shareFile(this, File(currentItem?.source))
            }
        }

        return true
    }

}
