package com.lannotia.noorulhuda

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import java.util.Calendar

/**
 * The app's start: a WebView showing the web app, whose JS pushes data to the widgets through
 * WidgetDataBridge, plus the notification channel and the two daily reminders.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(NotificationReceiver.CHANNEL_ID, "Daily reminders", NotificationManager.IMPORTANCE_HIGH)
        )
        // Each reminder has its own request code, so scheduling the second alarm does not replace
        // the first.
        scheduleDaily(NotificationReceiver.ACTION_STREAK_ALARM, 20, 1)
        scheduleDaily(NotificationReceiver.ACTION_SALAH_ALARM, 21, 2)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions post
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The page's JS calls the bridges by these names, and the tests look them up by the same
        // names.
        webView.addJavascriptInterface(WidgetDataBridge(this), "WidgetBridge")
        webView.addJavascriptInterface(WebAppInterface { AdNetwork.show(this) }, "Android")
        // A widget tap can set this extra, and its value becomes the URL fragment: "streak" loads
        // index.html#streak. Without the extra, the plain page loads.
        val screen = intent.getStringExtra(StreakWidgetProvider.EXTRA_OPEN_SCREEN)
        webView.loadUrl("file:///android_asset/index.html" + if (screen != null) "#$screen" else "")
        setContentView(webView)
    }

    /**
     * An inexact daily alarm at the next hour:00 to come, local time; the fixed request code lets a
     * later start replace it instead of adding another.
     */
    private fun scheduleDaily(action: String, hour: Int, requestCode: Int) {
        val first = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Once today's hour has passed, the first alarm moves to tomorrow. At 21:30, the 20:00
            // reminder first fires tomorrow at 20:00.
            if (before(Calendar.getInstance())) add(Calendar.DAY_OF_YEAR, 1)
        }
        // FLAG_IMMUTABLE is required from API 31.
        val pending = PendingIntent.getBroadcast(
            this, requestCode, Intent(this, NotificationReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .setInexactRepeating(AlarmManager.RTC_WAKEUP, first.timeInMillis, AlarmManager.INTERVAL_DAY, pending)
    }
}
