/*
 * Places the streak and salah widgets through Robolectric's AppWidgetManager shadow. It then
 * checks what they draw after data comes from the bridge, from a tap on the widget or from a
 * broadcast to the provider. bridge() takes the WidgetBridge interface from a freshly started
 * MainActivity. Every push or tap is followed by idle(), so queued redraws run before the view is
 * read. salahData() reads back the JSON the provider saved, so tests can check both the stored
 * data and the icons and rows drawn.
 */
package com.lannotia.noorulhuda

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val prayers = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

    /** Places a widget; the other provider's receiver goes, as Robolectric would hand it our broadcasts too. */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): View {
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filter { it is AppWidgetProvider && it.javaClass != provider }
            .forEach { app.unregisterReceiver(it) }
        // getViewFor returns the view that the shadow keeps applying this widget's updates to, so
        // later assertions see the redraws.
        return widgets.getViewFor(widgets.createWidget(provider, layout))
    }

    private fun placeStreak() = place(StreakWidgetProvider::class.java, R.layout.widget_streak)
    private fun placeSalah() = place(SalahWidgetProvider::class.java, R.layout.widget_salah)

    /**
     * Each call starts a new activity, so it returns a new bridge tied to that activity.
     */
    private fun bridge(): WidgetDataBridge {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity).contentView as WebView
        return shadowOf(webView).getJavascriptInterface("WidgetBridge") as WidgetDataBridge
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun View.text(id: Int) = find<TextView>(id).text.toString()
    /**
     * Formats the date offset days from now with Locale.US, so the digits stay ASCII whatever the
     * default locale.
     */
    private fun day(offset: Int, pattern: String) = SimpleDateFormat(pattern, Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)
    private fun salahData() = JSONObject(WidgetDataBridge.getPrefs(app).getString(WidgetDataBridge.KEY_SALAH_DATA, null)!!)

    /**
     * For each of the five prayers, the check icon and the row background must come from the done
     * resources exactly when the prayer is in done.
     */
    private fun assertPrayers(view: View, done: Set<String>) = prayers.forEach {
        val icon = view.find<ImageView>(resId("salah_check_icon_$it")).drawable
        val row = view.find<View>(resId("salah_tap_$it")).background
        val isDone = it in done
        assertEquals(if (isDone) R.drawable.ic_check_circle_green else R.drawable.ic_check_circle_gray, shadowOf(icon).createdFromResId)
        assertEquals(if (isDone) R.drawable.widget_salah_row_done_bg else R.drawable.widget_salah_row_bg, shadowOf(row).createdFromResId)
    }

    private fun resId(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    @Test
    fun bridgePushesStreakDataToStreakWidget() {
        val view = placeStreak()
        // Maps Calendar's DAY_OF_WEEK, Sunday 1 to Saturday 7, to a Monday-first index: Monday
        // gives (2 + 5) % 7 = 0, Sunday gives (1 + 5) % 7 = 6.
        val todayIndex = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        val states = listOf("completed", "frozen", "missed")
        val history = JSONObject()
        // Fills this week from Monday (offset -todayIndex) to Sunday, cycling completed, frozen
        // and missed.
        for (i in 0..6) history.put(day(i - todayIndex, "EEE MMM dd yyyy"), states[i % 3])

        bridge().onStreakDataChanged(JSONObject().put("streak", 8).put("todayCompleted", true).put("history", history).toString())
        idle()

        assertEquals("Day 8", view.text(R.id.streak_day_text))
        assertEquals("\uD83D\uDD25 You're on fire! Keep it up!", view.text(R.id.streak_subtitle))
        val dotIds = listOf(R.id.streak_dot_0, R.id.streak_dot_1, R.id.streak_dot_2, R.id.streak_dot_3,
            R.id.streak_dot_4, R.id.streak_dot_5, R.id.streak_dot_6)
        // Today expects the completed-day symbol because todayCompleted is true. Days after today
        // expect the plain dot whatever the history holds, and earlier days show their own state.
        for (i in 0..6) {
            val expected = when {
                i == todayIndex -> "\uD83D\uDD25"
                i > todayIndex -> "•"
                else -> listOf("\uD83D\uDD25", "❄️", "•")[i % 3]
            }
            assertEquals("dot $i", expected, view.text(dotIds[i]))
        }

        // A push with streak 3 and no todayCompleted should change the subtitle and give today's
        // dot the expected color.
        bridge().onStreakDataChanged("""{"streak":3}""")
        idle()
        assertEquals("Great start! Keep going!", view.text(R.id.streak_subtitle))
        assertEquals(Color.parseColor("#FBBF24"), view.find<TextView>(dotIds[todayIndex]).currentTextColor)
    }

    @Test
    fun bridgePushesSalahDataToSalahWidget() {
        val view = placeSalah()
        // Isha is stored as false, so only fajr and asr should draw as done.
        val today = JSONObject().put("fajr", true).put("asr", true).put("isha", false)
        bridge().onSalahDataChanged(JSONObject().put("history", JSONObject().put(day(0, "yyyy-MM-dd"), today)).toString())
        idle()
        assertPrayers(view, setOf("fajr", "asr"))
    }

    @Test
    fun streakWidgetButtonsOpenMainActivity() {
        val view = placeStreak()
        view.find<View>(R.id.streak_start_quiz_btn).performClick()
        val quiz = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, quiz.component?.className)
        assertEquals("streak", quiz.getStringExtra(StreakWidgetProvider.EXTRA_OPEN_SCREEN))

        view.find<View>(R.id.streak_day_text).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertFalse(open.hasExtra(StreakWidgetProvider.EXTRA_OPEN_SCREEN))
    }

    @Test
    fun tappingPrayerRowTogglesItAndRedraws() {
        val view = placeSalah()
        // With no stored data, the tap should save dhuhr as true under today's date and redraw
        // only that row as done.
        view.find<View>(R.id.salah_tap_dhuhr).performClick()
        idle()
        assertTrue(salahData().getJSONObject("history").getJSONObject(day(0, "yyyy-MM-dd")).getBoolean("dhuhr"))
        assertPrayers(view, setOf("dhuhr"))
    }

    @Test
    fun streakCountsEarlierCompleteDaysAndBestStreakOnlyGrows() {
        val allFive = JSONObject().put("allFive", true)
        val today = JSONObject()
        prayers.dropLast(1).forEach { today.put(it, true) }
        // Days -1, -2 and -4 are complete and -3 is missing; today has every prayer but isha.
        val history = JSONObject().put(day(-1, "yyyy-MM-dd"), allFive).put(day(-2, "yyyy-MM-dd"), allFive)
            .put(day(-4, "yyyy-MM-dd"), allFive).put(day(0, "yyyy-MM-dd"), today)
        WidgetDataBridge.getPrefs(app).edit().putString(WidgetDataBridge.KEY_SALAH_DATA, JSONObject().put("history", history).toString()).apply()
        val view = placeSalah()
        val toggleIsha = Intent(app, SalahWidgetProvider::class.java).setAction(SalahWidgetProvider.ACTION_TOGGLE_PRAYER)
            .putExtra(SalahWidgetProvider.EXTRA_PRAYER_NAME, "isha")

        // Completing isha makes today full. The streak then runs through today, -1 and -2 and
        // stops at the gap at -3, which gives 3 and sets the best as well.
        app.sendBroadcast(toggleIsha)
        idle()
        assertEquals(3, salahData().getInt("currentStreak"))
        assertEquals(3, salahData().getInt("bestStreak"))
        assertPrayers(view, prayers.toSet())

        // Undoing isha clears today's allFive, leaving -1 and -2: the current streak drops to 2
        // while the best stays at 3.
        app.sendBroadcast(toggleIsha)
        idle()
        assertEquals(2, salahData().getInt("currentStreak"))
        assertEquals(3, salahData().getInt("bestStreak"))
        assertFalse(salahData().getJSONObject("history").getJSONObject(day(0, "yyyy-MM-dd")).getBoolean("allFive"))
    }

    @Test
    fun unparseableDataDrawsDefaultsAndToggleReplacesIt() {
        WidgetDataBridge.getPrefs(app).edit().putString(WidgetDataBridge.KEY_STREAK_DATA, "not json")
            .putString(WidgetDataBridge.KEY_SALAH_DATA, "not json").apply()
        val salah = placeSalah()
        assertPrayers(salah, emptySet())
        salah.find<View>(R.id.salah_tap_fajr).performClick()
        idle()
        // The tap replaces the unreadable salah data with a history that holds only today.
        assertEquals(1, salahData().getJSONObject("history").length())
        assertPrayers(salah, setOf("fajr"))

        val streak = placeStreak()
        // The streak widget falls back to Day 0 and the starting subtitle.
        assertEquals("Day 0", streak.text(R.id.streak_day_text))
        assertEquals("Start your streak today!", streak.text(R.id.streak_subtitle))
    }
}
