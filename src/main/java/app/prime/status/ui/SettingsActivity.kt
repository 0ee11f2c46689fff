/*
 * Loads the stored notification preference into a switch. When Save is pressed, it stores the
 * switch state, starts or stops the Observer service to match, and returns to the previous screen.
 */
package app.prime.status.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.Switch

import ssa.prime.status.Application
import ssa.prime.status.R
import ssa.prime.status.storage.FileUtils
import ssa.prime.status.service.Observer

/**
 * Settings screen that turns the notification service on or off.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_settings)
        // The toolbar's navigation icon is a back arrow that calls onBackPressed, which leaves
        // this screen without saving the switch.
        setSupportActionBar(this.findViewById(R.id.toolbar) as Toolbar)
        (this.findViewById(R.id.toolbar) as Toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        (this.findViewById(R.id.toolbar) as Toolbar).setNavigationOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onBackPressed()
                    }
                }
        )
        (this.findViewById(R.id.toolbar) as Toolbar).setTitle(getString(R.string.settings))

        (this.findViewById(R.id.switch_notification) as Switch)
                .setChecked(FileUtils.isNotificationEnabled(this));

        (this.findViewById(R.id.btnSave) as Button).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The preference is written first, then the service is brought in line
                        // with it. Turning notifications off stops a running instance if one
                        // exists and does nothing to the service otherwise.
                        FileUtils.setNotificationEnabled(this@SettingsActivity,
                                (findViewById(R.id.switch_notification) as Switch).isChecked)

                        if (!(findViewById(R.id.switch_notification) as Switch).isChecked) {
                            Application.logEvent("Notification-Off")
                            (Observer.getInstance())?.stopSelf()

                        } else {
                            // Starting is skipped when an instance already exists, so saving with
                            // the switch on does not issue a second start. The On event is logged
                            // only when a start happens.
                            if (Observer.getInstance() == null) {
                                Application.logEvent("Notification-On")
                                startService(Intent(this@SettingsActivity, Observer::class.java))
                            }
                        }
                        // The screen closes after saving in both branches.
                        onBackPressed()
                    }
                }
        )
    }

    override fun onResume() {
        super.onResume()
        Application.logEvent("SettingsActivity")
    }
}
