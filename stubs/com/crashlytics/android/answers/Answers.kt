// Stand-in for Crashlytics Answers, which no registry here serves: each custom event's name is
// logged under the tag "Answers", so a run shows what the app reports.
package com.crashlytics.android.answers

import android.util.Log

class CustomEvent(val eventName: String)

class Answers private constructor() {
    fun logCustom(event: CustomEvent) {
        // Only writes the name to the log; the real Answers sends the event to its service.
        Log.i("Answers", event.eventName)
    }

    companion object {
        private val instance = Answers()

        fun getInstance() = instance
    }
}
