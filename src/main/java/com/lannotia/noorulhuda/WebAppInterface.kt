package com.lannotia.noorulhuda

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class WebAppInterface(private val onShowAd: () -> Unit) {
    @JavascriptInterface
    fun showAd() {
        // This method is called from JavaScript
        // We must run on the UI thread to show ads
        Handler(Looper.getMainLooper()).post {
            onShowAd()
        }
    }
}
