// Stand-in for the Crashlytics kit, which no registry here serves: Fabric is handed it and nothing more.
package com.crashlytics.android

/**
 * An empty class here; the real Crashlytics kit records crashes once Fabric starts it.
 */
class Crashlytics
