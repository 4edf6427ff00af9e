package com.lorvebex.casino

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.lorvebex.casino.activities.MainActivity
import com.lorvebex.casino.activities.SplashActivity
import com.lorvebex.casino.stubs.TrackerStub
import com.lorvebex.casino.stubs.pass
import com.lorvebex.casino.utils.NotificationUtils
import com.lorvebex.casino.utils.network.NetworkStateObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun splashStoresTrackerAnswerAndOpensMainScreenWithStartUrl() {
        TrackerStub("https://site.example/home").use { tracker ->
            val notifications = app.getSystemService(NotificationManager::class.java)
            notifications.notify(1, Notification.Builder(app, "SDK_CHANNEL_ID").setSmallIcon(R.mipmap.ic_launcher).build())
            val intent = Intent(app, SplashActivity::class.java).putExtra(NotificationUtils.START_URL_KEY, "https://site.example/promo")
            val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
            assertEquals(0, notifications.activeNotifications.size)
            val started = await { shadowOf(splash).nextStartedActivity }

            assertEquals("/?app_id=APP_ID&v=2", tracker.requests.first().toString())
            assertEquals("https://site.example/home", splash.prefs.baseUrl)
            assertTrue(splash.prefs.uid.isNotEmpty() && splash.prefs.gaid.isNotEmpty())
            assertTrue(splash.isFinishing)
            assertEquals(MainActivity::class.java.name, started.component?.className)
            val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
            assertEquals("https://site.example/promo", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
    }

    @Test
    fun splashWaitsForTheNetworkThenRetriesTheTracker() {
        setNetwork(false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(splash).nextStartedActivity)

        setNetwork(true)
        @Suppress("DEPRECATION")
        splash.onBackPressed()
        assertFalse(splash.isFinishing)
        pass<Unit>(3) { null }
        assertNull(shadowOf(splash).nextStartedActivity)
        TrackerStub("https://site.example/later").use {
            assertEquals(MainActivity::class.java.name, await { shadowOf(splash).nextStartedActivity }.component?.className)
        }
        assertEquals("https://site.example/later", splash.prefs.baseUrl)
    }

    @Test
    fun appObserversGetNetworkChanges() {
        val events = mutableListOf<String>()
        val observer = object : NetworkStateObserver() {
            override fun onConnected() { events += "connected" }
            override fun onDisconnected() { events += "disconnected" }
            override fun notifyWhenAdd() = true
        }
        app.addNetworkObserver(observer)
        setNetwork(false)
        setNetwork(false)
        setNetwork(true)
        app.deleteNetworkObserver(observer)
        setNetwork(false)
        assertEquals(listOf("connected", "disconnected", "connected"), events)
    }
}
