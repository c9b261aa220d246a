/*
 * Drives MainActivity through Robolectric and checks what its onCreate leaves behind: the reminder
 * channel, one daily alarm per reminder action aimed at NotificationReceiver, and a WebView whose
 * URL and JavaScript interfaces match the launch intent. Both tests get the WebView through
 * start().
 */
package com.lannotia.noorulhuda

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The default intent is a plain launcher start with no open-screen extra. setup() runs the
     * activity through onResume, so the WebView is already the content view when it is cast.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): WebView {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return shadowOf(activity).contentView as WebView
    }

    @Test
    fun launcherStartSetsUpChannelAlarmsAndWebView() {
        val webView = start()
        val app = RuntimeEnvironment.getApplication()

        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel(NotificationReceiver.CHANNEL_ID))

        // The actions are compared as a set, so the check holds whatever order the shadow lists
        // the alarms in.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        val targets = alarms.map { shadowOf(it.operation).savedIntent }
        assertEquals(
            setOf(NotificationReceiver.ACTION_STREAK_ALARM, NotificationReceiver.ACTION_SALAH_ALARM),
            targets.map { it.action }.toSet()
        )
        assertTrue(targets.all { it.component?.className == NotificationReceiver::class.java.name })
        assertTrue(alarms.all { it.interval == AlarmManager.INTERVAL_DAY })

        val shadowWebView = shadowOf(webView)
        assertEquals("file:///android_asset/index.html", shadowWebView.lastLoadedUrl)
        assertTrue(shadowWebView.getJavascriptInterface("WidgetBridge") is WidgetDataBridge)

        (shadowWebView.getJavascriptInterface("Android") as WebAppInterface).showAd()
        // Idling the main looper runs any work showAd left queued, so the dialog from
        // AdNetwork.show is up before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun openScreenExtraLoadsThatScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(StreakWidgetProvider.EXTRA_OPEN_SCREEN, "streak")
        // The extra's value should follow a hash, giving the web app a fragment that names the
        // screen.
        assertEquals("file:///android_asset/index.html#streak", shadowOf(start(intent)).lastLoadedUrl)
    }
}
