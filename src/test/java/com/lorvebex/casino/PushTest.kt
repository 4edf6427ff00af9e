package com.lorvebex.casino

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import com.appsflyer.AppsFlyerProperties
import com.google.firebase.messaging.RemoteMessage
import com.lorvebex.casino.activities.SplashActivity
import com.lorvebex.casino.services.MyFirebaseMessagingService
import com.lorvebex.casino.stubs.TrackerStub
import com.lorvebex.casino.utils.NotificationUtils
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)

    private fun receive(vararg data: Pair<String, String>): Notification {
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
        return await { notifications.allNotifications.singleOrNull() }
    }

    private fun Notification.style() = extras.getString(Notification.EXTRA_TEMPLATE)
    private fun startUrl(intent: PendingIntent) = shadowOf(intent).savedIntent.let {
        assertEquals(SplashActivity::class.java.name, it.component?.className)
        it.getStringExtra(NotificationUtils.START_URL_KEY)
    }

    @Test
    fun messageShowsNotificationWithButtonsAndReplacesThePreviousOne() {
        receive("title" to "Old", "body" to "Old text")
        val notification = receive(
            "title" to "Bonus", "body" to "Spin now", "priority" to "high", "click_action" to "https://site.example/bonus",
            "actions" to """[{"action":"https://site.example/a","title":"A","icon":""},{"action":"https://site.example/b","title":"B","icon":""}]"""
        )
        assertEquals("SDK_CHANNEL_ID", notification.channelId)
        assertEquals("SDK_CHANNEL_ID", manager.getNotificationChannel("SDK_CHANNEL_ID").id)
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Spin now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("android.app.Notification\$BigTextStyle", notification.style())
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_HIGH, notification.priority)
        assertEquals("https://site.example/bonus", startUrl(notification.contentIntent))
        assertEquals(listOf("A", "B"), notification.actions.map { it.title })
        assertEquals(listOf("https://site.example/a", "https://site.example/b"), notification.actions.map { startUrl(it.actionIntent) })
    }

    @Test
    fun badActionsAndOtherPriorityStillPostPlainNotification() {
        val notification = receive("title" to "T", "body" to "B", "priority" to "normal", "actions" to "[{oops")
        assertEquals(null, notification.actions)
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_DEFAULT, notification.priority)
    }

    @Test
    fun imageGivesBigPictureAndFailedImageGivesText() {
        val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/icon.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
            start()
        }
        try {
            val image = "http://127.0.0.1:${server.address.port}/icon.png"
            assertEquals("android.app.Notification\$BigPictureStyle", receive("title" to "T", "body" to "B", "image" to image).style())
            manager.cancelAll()
            assertEquals("android.app.Notification\$BigTextStyle", receive("title" to "T", "body" to "B", "image" to image.replace("icon", "missing")).style())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun trackOpenIsRequestedAndItsFailureCrashesNothing() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        TrackerStub("").use { tracker ->
            receive("title" to "T", "body" to "B", "track_open" to "https://tracker.example/open?id=7")
            assertEquals("/open?id=7", await { tracker.requests.singleOrNull() }.toString())
        }
        manager.cancelAll()
        receive("title" to "T", "body" to "B", "track_open" to "http://unreachable.example/open")
        Thread.sleep(500)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun newTokenGoesToAppsFlyer() {
        service.onNewToken("token-7")
        assertTrue(AppsFlyerProperties.getInstance().getString("afUninstallToken").contains("token-7"))
    }
}
