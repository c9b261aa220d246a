/*
 * Draws the home-screen Salah widget from the JSON stored under KEY_SALAH_DATA and lets each
 * prayer row toggle that prayer. updateWidget reads today's entry under a "yyyy-MM-dd" key, sets
 * each row's icon and background, and gives each row a broadcast back to this provider. onReceive
 * catches that broadcast and passes the prayer name to togglePrayer. togglePrayer flips the flag
 * and recomputes allFive, currentStreak and bestStreak. It saves the JSON and then redraws every
 * instance of the widget. The allFive flag it writes is the one NotificationReceiver checks before
 * sending a Salah reminder.
 */
package com.lannotia.noorulhuda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Salah Tracker Widget Provider — interactive prayer checkboxes.
 * Each prayer row is tappable to toggle completion directly from the widget.
 */
class SalahWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * The order gives each prayer its index for the row request codes 100 to 104, and the list
         * is the full set togglePrayer checks for allFive.
         */
        private val PRAYERS = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
        const val ACTION_TOGGLE_PRAYER = "com.lannotia.noorulhuda.TOGGLE_PRAYER"
        const val EXTRA_PRAYER_NAME = "prayer_name"

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_salah)
            val prefs = WidgetDataBridge.getPrefs(context)
            val jsonStr = prefs.getString(WidgetDataBridge.KEY_SALAH_DATA, null)

            // Today's key uses the device's local date with Locale.US digits, so it matches the
            // keys togglePrayer writes.
            val todayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            var todayData: JSONObject? = null

            if (jsonStr != null) {
                try {
                    val data = JSONObject(jsonStr)
                    val history = data.optJSONObject("history")
                    todayData = history?.optJSONObject(todayKey)
                } catch (_: Exception) {}
            }

            val prayerRowIds = mapOf(
                "fajr" to R.id.salah_tap_fajr,
                "dhuhr" to R.id.salah_tap_dhuhr,
                "asr" to R.id.salah_tap_asr,
                "maghrib" to R.id.salah_tap_maghrib,
                "isha" to R.id.salah_tap_isha
            )
            val checkIconIds = mapOf(
                "fajr" to R.id.salah_check_icon_fajr,
                "dhuhr" to R.id.salah_check_icon_dhuhr,
                "asr" to R.id.salah_check_icon_asr,
                "maghrib" to R.id.salah_check_icon_maghrib,
                "isha" to R.id.salah_check_icon_isha
            )

            var count = 0
            for ((idx, prayer) in PRAYERS.withIndex()) {
                val completed = todayData?.optBoolean(prayer, false) ?: false
                if (completed) count++

                // Update check icon
                checkIconIds[prayer]?.let { id ->
                    val iconRes = if (completed) R.drawable.ic_check_circle_green else R.drawable.ic_check_circle_gray
                    views.setImageViewResource(id, iconRes)
                }

                // Update row background
                prayerRowIds[prayer]?.let { id ->
                    val bgRes = if (completed) R.drawable.widget_salah_row_done_bg else R.drawable.widget_salah_row_bg
                    views.setInt(id, "setBackgroundResource", bgRes)

                    // Set toggle click intent
                    val toggleIntent = Intent(context, SalahWidgetProvider::class.java).apply {
                        action = ACTION_TOGGLE_PRAYER
                        putExtra(EXTRA_PRAYER_NAME, prayer)
                    }
                    // Each row needs its own request code (100 + idx, so isha gets 104) because
                    // PendingIntent matching ignores extras. With one shared code,
                    // FLAG_UPDATE_CURRENT would leave every row carrying the last prayer name.
                    val pending = PendingIntent.getBroadcast(
                        context, 100 + idx, toggleIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    views.setOnClickPendingIntent(id, pending)
                }
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call keeps the standard widget update broadcasts reaching onUpdate;
        // toggle broadcasts are handled in addition.
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE_PRAYER) {
            // A toggle broadcast without a prayer name is ignored.
            val prayerName = intent.getStringExtra(EXTRA_PRAYER_NAME) ?: return
            togglePrayer(context, prayerName)
        }
    }

    private fun togglePrayer(context: Context, prayerName: String) {
        val prefs = WidgetDataBridge.getPrefs(context)
        val jsonStr = prefs.getString(WidgetDataBridge.KEY_SALAH_DATA, null)
        val todayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        // Null or unparsable stored data starts from an empty object, which then replaces the
        // stored value when this method saves.
        val data = try { JSONObject(jsonStr ?: "{}") } catch (_: Exception) { JSONObject() }
        // Missing history and today objects are created and attached right away, so the puts below
        // end up inside data.
        val history = data.optJSONObject("history") ?: JSONObject().also { data.put("history", it) }
        val todayData = history.optJSONObject(todayKey) ?: JSONObject().also { history.put(todayKey, it) }

        // Toggle the prayer
        val current = todayData.optBoolean(prayerName, false)
        // An absent flag reads as false, so the first tap on a prayer marks it done.
        todayData.put(prayerName, !current)

        // Recalculate allFive
        val allFive = PRAYERS.all { todayData.optBoolean(it, false) }
        todayData.put("allFive", allFive)

        // Recalculate streak
        var streak = 0
        // Today adds 1 only when it is complete, and the walk always starts from yesterday.
        // Example: today complete, the two days before complete, three days ago not complete gives
        // 3. Today incomplete with the same earlier days gives 2.
        if (allFive) streak = 1
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -1)
        while (true) {
            val key = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
            val dayData = history.optJSONObject(key)
            if (dayData?.optBoolean("allFive", false) == true) {
                streak++
                cal.add(Calendar.DAY_OF_YEAR, -1)
            } else break
        }
        data.put("currentStreak", streak)
        // bestStreak is only ever raised, never lowered when the current streak drops.
        if (streak > data.optInt("bestStreak", 0)) data.put("bestStreak", streak)

        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the redraw below reads the new value.
        prefs.edit().putString(WidgetDataBridge.KEY_SALAH_DATA, data.toString()).apply()

        // Refresh all salah widgets
        val mgr = AppWidgetManager.getInstance(context)
        val ids = mgr.getAppWidgetIds(ComponentName(context, SalahWidgetProvider::class.java))
        for (id in ids) updateWidget(context, mgr, id)
    }
}
