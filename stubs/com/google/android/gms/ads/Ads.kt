// Stand-in for the Google Mobile Ads SDK (AdView, AdRequest, AdListener), which no registry here
// serves. There is no ad network: every load is reported to the listener as failed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    /**
     * Only this callback exists here, and it is the only outcome; the real AdListener also has
     * onAdLoaded and other callbacks.
     */
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var adListener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    /** Reports the failure on the next main-loop turn, after the caller has set its listener. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR) }
    }

    companion object {
        const val ERROR_CODE_NETWORK_ERROR = 2
    }
}
