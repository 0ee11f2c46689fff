/*
 * Initializes OneSignal push and Fabric Crashlytics when the process starts, and offers a
 * companion helper that logs named custom Answers events.
 */
package ssa.prime.status

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.onesignal.OneSignal
import io.fabric.sdk.android.Fabric

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // Notifications that arrive while the app is in the foreground still show as system
        // notifications, and the device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(this@Application)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
        initFabric()
    }

    private fun initFabric() {
        Fabric.with(this, Crashlytics())
    }

    companion object {

        fun logEvent(event: String) {
            Answers.getInstance().logCustom(CustomEvent(event))
        }
    }
}
