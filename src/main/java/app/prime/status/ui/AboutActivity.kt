/*
 * Shows the about screen: a toolbar whose back arrow calls onBackPressed, and a label with the app
 * name and the installed version name from the package manager. Each resume logs an
 * "AboutActivity" event.
 */
package app.prime.status.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_about.*
import ssa.prime.status.Application
import ssa.prime.status.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(toolbar)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }

        toolbar.title = getString(R.string.about)
        try {
            // Flags 0 asks for no extra package details, since only versionName is read. If the
            // lookup fails, the label keeps its layout text.
            val pinfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = pinfo.versionName
            tv_app_version.text = getString(R.string.app_name) + " v$versionName"

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        Application.logEvent("AboutActivity")
    }
}
