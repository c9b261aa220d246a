/*
 * Posts the app's reminder notifications in response to three broadcast actions. The streak and
 * Salah alarms first read their JSON from the shared preferences store that WidgetDataBridge
 * exposes. Each posts its reminder only when that data does not show today's task as done. The
 * direct action takes its title and body from the intent's extras instead. Every path ends in
 * showNotification, which builds a notification on CHANNEL_ID that opens MainActivity. Fixed ids
 * 101 and 102 mean a repeated alarm replaces its earlier reminder rather than stacking.
 */
package com.lannotia.noorulhuda

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * BroadcastReceiver for all app alarms and notifications.
 * Handles:
 * - Streak daily reminders
 * - Salah reminders
 * - Direct notifications carrying their own title and body
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = WidgetDataBridge.getPrefs(context)

        when (intent.action) {
            ACTION_STREAK_ALARM -> {
                // Check if streak already completed today
                val streakJson = prefs.getString(WidgetDataBridge.KEY_STREAK_DATA, null)
                var todayCompleted = false
                if (streakJson != null) {
                    try {
                        // A missing key or malformed JSON leaves todayCompleted false, so
                        // unreadable data is treated as not done and the reminder still fires.
                        todayCompleted = JSONObject(streakJson).optBoolean("todayCompleted", false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                
                if (!todayCompleted) {
                    showNotification(context, "Keep your streak alive! 🚀", "Time for your daily Islamic IQ quiz! Don't lose your progress.", 101)
                }
            }
            ACTION_SALAH_ALARM -> {
                // Check if all 5 prayers completed today
                val salahJson = prefs.getString(WidgetDataBridge.KEY_SALAH_DATA, null)
                // As with the streak, absent or unparsable Salah data counts as not all five, so
                // the reminder is shown.
                var allFive = false
                if (salahJson != null) {
                    try {
                        val data = JSONObject(salahJson)
                        val history = data.optJSONObject("history")
                        if (history != null) {
                            val cal = Calendar.getInstance()
                            // Calendar.MONTH is zero-based, hence the +1; the key is zero-padded
                            // in ASCII digits to match the "yyyy-MM-dd" keys the Salah widget
                            // writes, e.g. 2024-03-05.
                            val todayKey = "${cal.get(Calendar.YEAR)}-${String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1)}-${String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH))}"
                            // A day with no entry in history, such as a day before any prayer was
                            // logged, also leaves allFive false.
                            val todayData = history.optJSONObject(todayKey)
                            if (todayData != null) {
                                allFive = todayData.optBoolean("allFive", false)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if (!allFive) {
                    showNotification(context, "Log your Salah! 🕌", "Have you prayed all your daily prayers? Tap to update your tracker!", 102)
                }
            }
            ACTION_SHOW_DIRECT -> {
                val title = intent.getStringExtra("title") ?: "Noor Ul Huda"
                val body = intent.getStringExtra("body") ?: ""
                val type = intent.getStringExtra("type") ?: "notification"
                // The id comes from the type string, so two direct notifications with the same
                // type, for example both defaulting to "notification", share an id and the second
                // replaces the first.
                showNotification(context, title, body, type.hashCode())
            }
        }
    }

    /**
     * Shared by all three actions; the notificationId decides whether a new notification is added
     * or an existing one with the same id is replaced.
     */
    private fun showNotification(context: Context, title: String, message: String, notificationId: Int) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 and an intent without extras give every notification the same
        // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notification)
    }

    companion object {
        const val CHANNEL_ID = "noorulhuda_daily_reminders"
        const val ACTION_STREAK_ALARM = "com.lannotia.noorulhuda.ACTION_STREAK_ALARM"
        const val ACTION_SALAH_ALARM = "com.lannotia.noorulhuda.ACTION_SALAH_ALARM"
        const val ACTION_SHOW_DIRECT = "com.lannotia.noorulhuda.ACTION_SHOW_DIRECT"
    }
}
