// Stand-in for the OneSignal push SDK, which no registry here serves: init only logs the settings.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    enum class OSInFocusDisplayOption { Notification }

    class Builder(private val context: Context) {
        private var displayOption: OSInFocusDisplayOption? = null
        private var unsubscribeWhenDisabled = false

        fun inFocusDisplaying(option: OSInFocusDisplayOption) = apply { displayOption = option }

        fun unsubscribeWhenNotificationsAreDisabled(unsubscribe: Boolean) = apply { unsubscribeWhenDisabled = unsubscribe }

        /**
         * Only logs the settings; the real init registers the device for push notifications.
         */
        fun init() {
            Log.i("OneSignal", "init ${context.packageName}: $displayOption, unsubscribe=$unsubscribeWhenDisabled")
        }
    }

    fun startInit(context: Context) = Builder(context)
}
