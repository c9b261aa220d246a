/*
 * Draws the streak widget from the JSON under KEY_STREAK_DATA, which WidgetDataBridge stores and
 * signals with an update broadcast that reaches onUpdate. updateWidget shows the day count and a
 * subtitle chosen by streak size. It also fills seven dots for the current Monday-to-Sunday week
 * from the today flag and the per-date history. Two tap targets open MainActivity: the quiz button
 * asks for the "streak" screen, and the day count opens the app plainly.
 */
package com.lannotia.noorulhuda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Streak Widget Provider — shows the streak day count and calendar dots.
 * Reads streak data from SharedPreferences (written by the WebView JS bridge).
 */
class StreakWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    companion object {
        const val EXTRA_OPEN_SCREEN = "open_screen"

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_streak)
            val prefs = WidgetDataBridge.getPrefs(context)
            val jsonStr = prefs.getString(WidgetDataBridge.KEY_STREAK_DATA, null)

            var streak = 0
            var todayCompleted = false
            var history: JSONObject? = null

            if (jsonStr != null) {
                try {
                    val data = JSONObject(jsonStr)
                    // Missing fields fall back to 0, false and no history. The catch below does
                    // the same for malformed JSON, so the widget shows "Day 0".
                    streak = data.optInt("streak", 0)
                    todayCompleted = data.optBoolean("todayCompleted", false)
                    history = data.optJSONObject("history")
                } catch (_: Exception) {}
            }

            views.setTextViewText(R.id.streak_day_text, "Day $streak")

            // Thresholds: 7 or more days, 1 to 6 days, and anything else, including 0.
            val subtitle = when {
                streak >= 7 -> "\uD83D\uDD25 You're on fire! Keep it up!"
                streak > 0 -> "Great start! Keep going!"
                else -> "Start your streak today!"
            }
            views.setTextViewText(R.id.streak_subtitle, subtitle)

            // Build the current week's calendar, starting on Monday
            val dotIds = intArrayOf(
                R.id.streak_dot_0, R.id.streak_dot_1, R.id.streak_dot_2,
                R.id.streak_dot_3, R.id.streak_dot_4, R.id.streak_dot_5,
                R.id.streak_dot_6
            )
            val cal = Calendar.getInstance()
            val day = cal.get(Calendar.DAY_OF_WEEK)
            // startOffset is how many days today lies after Monday. Example: Wednesday is
            // DAY_OF_WEEK 4 and MONDAY is 2, giving 2, so slot 0 is Monday. Sunday maps to 6,
            // making it the last slot.
            val startOffset = if (day == Calendar.SUNDAY) 6 else day - Calendar.MONDAY

            for (i in 0..6) {
                val d = Calendar.getInstance()
                d.add(Calendar.DAY_OF_YEAR, i - startOffset)
                // History keys use the "EEE MMM dd yyyy" form, e.g. "Wed Mar 05 2024", the same
                // form JavaScript's Date.toDateString produces.
                val dateStr = d.time.toDateString()
                // d is created a moment after cal, so today's slot also counts as after cal; the
                // today branches are placed first in the when below for that reason.
                val isFuture = d.after(cal)
                val isToday = d.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) &&
                        d.get(Calendar.YEAR) == cal.get(Calendar.YEAR)

                val (text, color) = when {
                    isToday && todayCompleted -> "\uD83D\uDD25" to 0
                    isToday -> "•" to Color.parseColor("#FBBF24")
                    isFuture -> "•" to Color.parseColor("#55FFFFFF")
                    // optString returns an empty string for a missing date, so days with no entry
                    // fall through to the plain dot.
                    history?.optString(dateStr) == "completed" -> "\uD83D\uDD25" to 0
                    history?.optString(dateStr) == "frozen" -> "❄️" to 0
                    else -> "•" to Color.parseColor("#55FFFFFF")
                }
                views.setTextViewText(dotIds[i], text)
                // A color of 0 marks the emoji entries, which leave the view's text color
                // unchanged.
                if (color != 0) views.setTextColor(dotIds[i], color)
            }

            // Start Quiz button
            val quizIntent = Intent(context, MainActivity::class.java).apply {
                putExtra(EXTRA_OPEN_SCREEN, "streak")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The button and the day count use different request codes, 10 and 0, so the quiz
            // intent keeps its own PendingIntent with its open_screen extra.
            val quizPending = PendingIntent.getActivity(
                context, 10, quizIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.streak_start_quiz_btn, quizPending)

            // Tapping the day count opens the app
            val openIntent = Intent(context, MainActivity::class.java)
            val openPending = PendingIntent.getActivity(
                context, 0, openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.streak_day_text, openPending)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun Date.toDateString(): String {
            val sdf = SimpleDateFormat("EEE MMM dd yyyy", Locale.US)
            return sdf.format(this)
        }
    }
}
