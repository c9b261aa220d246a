/*
 * Exposes to the WebView's JavaScript two methods that store streak or Salah JSON in the one
 * SharedPreferences file the widgets and NotificationReceiver read. Each stores the raw string
 * unchecked under its key. It then sends the standard widget-update broadcast to the matching
 * provider, carrying all of that provider's placed widget ids, so each provider's onUpdate redraws
 * from the new data.
 */
package com.lannotia.noorulhuda

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.webkit.JavascriptInterface

/**
 * JavaScript bridge for the WebView.
 * The app's JS calls these methods to push streak/salah data to the native widgets.
 */
class WidgetDataBridge(private val context: Context) {

    companion object {
        const val PREFS_NAME = "noor_ul_huda_widget"
        const val KEY_STREAK_DATA = "streak_data"
        const val KEY_SALAH_DATA = "salah_data"
        const val ACTION_STREAK_UPDATE = "com.lannotia.noorulhuda.STREAK_UPDATE"
        const val ACTION_SALAH_UPDATE = "com.lannotia.noorulhuda.SALAH_UPDATE"

        /**
         * The one store the bridge writes and the widgets and NotificationReceiver read.
         */
        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    @JavascriptInterface
    fun onStreakDataChanged(jsonStr: String) {
        // The string is stored as given; readers parse it themselves and fall back to defaults
        // when it is malformed.
        getPrefs(context).edit().putString(KEY_STREAK_DATA, jsonStr).apply()
        triggerWidgetUpdate(StreakWidgetProvider::class.java, ACTION_STREAK_UPDATE)
    }

    @JavascriptInterface
    fun onSalahDataChanged(jsonStr: String) {
        getPrefs(context).edit().putString(KEY_SALAH_DATA, jsonStr).apply()
        triggerWidgetUpdate(SalahWidgetProvider::class.java, ACTION_SALAH_UPDATE)
    }

    private fun triggerWidgetUpdate(providerClass: Class<*>, action: String) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, providerClass)
        val ids = appWidgetManager.getAppWidgetIds(componentName)
        // When no widget of this kind is placed, no broadcast is sent; the data is still stored
        // for later redraws and for the reminder checks.
        if (ids.isNotEmpty()) {
            val updateIntent = Intent(context, providerClass).apply {
                this.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(updateIntent)
        }
    }
}
