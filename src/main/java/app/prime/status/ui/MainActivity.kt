/*
 * Hosts the app's main screen. It has a toolbar whose icon opens the side drawer, a bottom bar
 * that swaps one GalleryFragment into the container by media type, and a banner ad that is hidden
 * if it fails to load. onCreate wires the listeners, calls Setup.setup and shows the image
 * gallery. It then starts the Observer service when none is running and notifications are enabled
 * in FileUtils. The private show functions share currentMode, so reselecting the tab already on
 * screen does not rebuild the fragment. Drawer and options menu items open settings, about,
 * sharing, help or the store listing.
 */
package app.prime.status.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import ssa.prime.status.Application
import ssa.prime.status.R
import ssa.prime.status.storage.FileUtils
import ssa.prime.status.storage.Setup
import ssa.prime.status.service.Observer
import app.prime.status.ui.GalleryFragment

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Media type of the fragment now in the container. It is null until the first show call, so
     * the call in onCreate always commits a transaction, including after the activity is
     * recreated.
     */
    private var currentMode: GalleryFragment.Companion.MediaType? = null

    /**
     * Maps each bottom bar item to its show function. Returning true marks the tapped item as
     * selected, while false for any other id leaves the selection unchanged.
     */
    private val bottomNavListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                R.id.bottom_nav_image -> {
                    showImageFragment()
                    true
                }
                R.id.bottom_nav_video -> {
                    showVideoFragment()
                    true
                }
                R.id.bottom_nav_saved -> {
                    showSavedFragment()
                    true
                }
                else -> false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_main)

        // The toolbar replaces the action bar, and its navigation icon becomes a menu icon.
        // Clicking it opens the drawer from the start edge instead of going up.
        setSupportActionBar(this.findViewById(R.id.toolbar) as Toolbar)
        (this.findViewById(R.id.toolbar) as Toolbar).setNavigationIcon(R.drawable.ic_menu_white_24dp)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (this.findViewById(R.id.toolbar) as Toolbar).setNavigationOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        (this@MainActivity.findViewById(R.id.drawer) as DrawerLayout)
                                .openDrawer(Gravity.START)
                    }
                }
        )
        (this.findViewById(R.id.bottomNav) as BottomNavigationView)
                .setOnNavigationItemSelectedListener(bottomNavListener)

        (this.findViewById(R.id.sideNav) as NavigationView)
                .setNavigationItemSelectedListener(this)

        // Setup.setup returns before the first fragment transaction is made, so the gallery is
        // created after it.
        Setup.setup(this)
        showImageFragment()

        // The service is started only if getInstance reports no running instance and the user has
        // notifications enabled. If either check fails, nothing is started here.
        if (Observer.getInstance() == null &&
                FileUtils.isNotificationEnabled(this)) {
            startService(Intent(this, Observer::class.java))
        }

        (findViewById(R.id.adView) as AdView).loadAd(AdRequest.Builder().build())
        (findViewById(R.id.adView) as AdView)
                .setAdListener(object : AdListener() {
                    // If the banner cannot load, it is set to GONE so the layout takes back its
                    // space instead of leaving an empty area.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        (this@MainActivity.findViewById(R.id.adView) as AdView)
                                .setVisibility(View.GONE)
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        Application.logEvent("MainActivity")
    }

    /**
     * Handles side drawer items and returns true for every id, including ids with no branch below.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.side_nav_settings -> {
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            }
            R.id.side_nav_about -> {
                startActivity(Intent(this@MainActivity, AboutActivity::class.java))
            }
            // Builds a plain text share offered through a chooser. The subject is the app name and
            // the text is a store link made from this package name. Any exception from launching
            // it is ignored.
            R.id.side_nav_share -> {
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name))
                    intent.putExtra(Intent.EXTRA_TEXT,
                            "\nLet me recommend you this application\n\n" + "https://play.google.com/store/apps/details?id=" + this.packageName + "\n")
                    startActivity(Intent.createChooser(intent, "choose one"))
                } catch (e: Exception) {
                }
            }
            // Opens the market scheme for this package. If launching throws, for example when no
            // installed app handles that scheme, the exception is ignored and nothing happens.
            R.id.side_nav_rate -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + this.packageName)))
                } catch (e: Exception) {
                }
            }
            else -> {
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.menu_main, menu)
        // The menu is inflated before delegating, and the superclass result decides whether the
        // menu is displayed.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Shows the instructions in a cancelable dialog. Its OK button has no click listener,
            // so it only dismisses the dialog.
            R.id.menu_help -> {
                val alertBuilder = AlertDialog.Builder(this)
                alertBuilder.setTitle(getString(R.string.instructions))
                        .setMessage(R.string.instruction)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok_caps), null)
                        .show()
            }
            R.id.menu_rate -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + this.packageName)))
                } catch (e: Exception) {
                }
            }
            else -> {
            }
        }
        // Returns true even for ids not handled above, so every item counts as consumed here.
        return true
    }

    /**
     * The event is logged on every call, even when the image gallery is already showing; in that
     * case only the fragment replacement is skipped.
     */
    private fun showImageFragment() {
        Application.logEvent("loadImage")
        if (currentMode == GalleryFragment.Companion.MediaType.IMAGE) return
        currentMode = GalleryFragment.Companion.MediaType.IMAGE
        this.supportFragmentManager.beginTransaction()
                .replace(R.id.container,
                        GalleryFragment.newInstance(GalleryFragment.Companion.MediaType.IMAGE))
                .commit()
    }

    /**
     * Same pattern as showImageFragment, for the video type: log, skip if already current,
     * otherwise record the mode and replace the fragment.
     */
    private fun showVideoFragment() {
        Application.logEvent("loadVideo")
        if (currentMode == GalleryFragment.Companion.MediaType.VIDEO) return
        currentMode = GalleryFragment.Companion.MediaType.VIDEO
        this.supportFragmentManager.beginTransaction()
                .replace(R.id.container,
                        GalleryFragment.newInstance(GalleryFragment.Companion.MediaType.VIDEO))
                .commit()
    }

    /**
     * Same pattern for the saved type. The container holds one fragment at a time, because replace
     * removes the one before it.
     */
    private fun showSavedFragment() {
        Application.logEvent("loadSaved")
        if (currentMode == GalleryFragment.Companion.MediaType.SAVED) return
        currentMode = GalleryFragment.Companion.MediaType.SAVED
        this.supportFragmentManager.beginTransaction()
                .replace(R.id.container,
                        GalleryFragment.newInstance(GalleryFragment.Companion.MediaType.SAVED))
                .commit()
    }
}
