// Stand-in for Fabric, which no registry here serves: it only logs the kits it is given.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    /**
     * Starts no kit, unlike the real Fabric.with.
     */
    fun with(context: Context, vararg kits: Any) {
        kits.forEach { Log.i("Fabric", "kit ${it.javaClass.simpleName} for ${context.packageName}") }
    }
}
