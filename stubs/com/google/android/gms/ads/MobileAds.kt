// Stand-in for Google Mobile Ads (ad service): no ad ever loads, so every loadAd ends in AdListener.onAdFailedToLoad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        Handler(Looper.getMainLooper()).post { listener() }
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded: Boolean get() = false

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(3) } // 3: no ad to show
    }

    fun show() {} // nothing is ever loaded
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}
