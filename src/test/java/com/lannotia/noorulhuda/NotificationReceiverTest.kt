/*
 * Fires the alarms that MainActivity schedules, or sends a direct broadcast, then checks which
 * notifications NotificationReceiver posts, with their ids, titles and texts, and that tapping one
 * opens MainActivity. store() first writes the data the receiver reads into the WidgetDataBridge
 * preferences. Each broadcast is followed by idling the main looper, so it has been delivered
 * before anything is asserted.
 */
package com.lannotia.noorulhuda

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Starting the activity creates the channel and schedules the alarms that fireAlarm looks up;
     * without it the alarm list would be empty.
     */
    @Before
    fun startApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun fireAlarm(action: String) {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // single fails the test when no alarm carries the action, or when more than one does;
        // send() fires its PendingIntent as if the alarm went off.
        alarms.single { shadowOf(it.operation).savedIntent.action == action }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sendDirect(vararg extras: Pair<String, String>) {
        // An explicit intent to the receiver, so delivery does not rest on a matching filter;
        // every extra is put as a String.
        val intent = Intent(app, NotificationReceiver::class.java).setAction(NotificationReceiver.ACTION_SHOW_DIRECT)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Checks the posted notification, then taps it. */
    private fun assertPosted(id: Int, title: String, text: String) {
        val notification = notifications.getNotification(id)
        assertEquals(NotificationReceiver.CHANNEL_ID, notification.channelId)
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT))
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    private fun store(streak: String, salah: String) = WidgetDataBridge.getPrefs(app).edit()
        .putString(WidgetDataBridge.KEY_STREAK_DATA, streak).putString(WidgetDataBridge.KEY_SALAH_DATA, salah).apply()

    @Test
    fun streakAlarmPostsReminder() {
        store("""{"todayCompleted":false}""", "{}")
        fireAlarm(NotificationReceiver.ACTION_STREAK_ALARM)
        assertPosted(101, "Keep your streak alive! 🚀", "Time for your daily Islamic IQ quiz! Don't lose your progress.")
    }

    @Test
    fun salahAlarmPostsReminder() {
        fireAlarm(NotificationReceiver.ACTION_SALAH_ALARM)
        assertPosted(102, "Log your Salah! 🕌", "Have you prayed all your daily prayers? Tap to update your tracker!")
    }

    @Test
    fun directNotificationPostsItsTitleAndBody() {
        sendDirect("title" to "Hadith of the day", "body" to "Read it now", "type" to "hadith")
        // The expected id is the hash code of the type extra, so different types get different
        // ids.
        assertPosted("hadith".hashCode(), "Hadith of the day", "Read it now")
    }

    /** In Arabic, whose default digits are not ASCII, as well. */
    @Test
    @Config(qualifiers = "ar-rEG")
    fun remindersSkipDoneDaysButNotUnreadableData() {
        // Today's key is formatted with Locale.US, so under the Arabic default locale the test
        // passes only if the receiver matches ASCII-digit date keys.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        store("""{"todayCompleted":true}""", """{"history":{"$today":{"allFive":true}}}""")
        fireAlarm(NotificationReceiver.ACTION_STREAK_ALARM)
        fireAlarm(NotificationReceiver.ACTION_SALAH_ALARM)
        assertTrue(notifications.allNotifications.isEmpty())

        store("not json", "not json")
        fireAlarm(NotificationReceiver.ACTION_STREAK_ALARM)
        fireAlarm(NotificationReceiver.ACTION_SALAH_ALARM)
        // Unparseable data suppresses neither reminder, so both post.
        assertEquals(2, notifications.size())
    }

    @Test
    fun directNotificationDefaults() {
        sendDirect()
        // With no extras, the expected id comes from the type "notification", the title is fixed
        // and the text is empty.
        assertPosted("notification".hashCode(), "Noor Ul Huda", "")
    }
}
