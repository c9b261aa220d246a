// Stand-in for the ad network, which is not rebuilt here: show() puts up a plain dialog that says
// it is an ad, with a Close button.
package com.lannotia.noorulhuda

import android.app.Activity
import android.app.AlertDialog

object AdNetwork {
    fun show(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Ad")
            .setMessage("An ad would show here (ad network stand-in).")
            .setPositiveButton("Close", null)
            .show()
    }
}
