// Stand-in for Android, the host that runs this app (the README's start command; the test run leaves
// it out). Under Robolectric it creates the app from its manifest, starts the launcher activity or
// delivers a push message as Firebase would, lets time pass, follows each activity that is started,
// answers a permission request with Allow, completes the downloads that DownloadManager recorded by
// sending its completion broadcast, and prints what the screen shows.
package com.lorvebex.casino.stubs

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.lorvebex.casino.R
import com.lorvebex.casino.services.MyFirebaseMessagingService
import com.lorvebex.casino.utils.NotificationUtils
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {

    private val app = RuntimeEnvironment.getApplication()
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val completed = mutableSetOf<Long>()

    @Test
    fun run() {
        val baseUrl = System.getProperty("base.url", "https://site.example/")
        TrackerStub(baseUrl, System.getProperty("latest.version", "0").toInt()).use {
            val push = System.getProperty("push")
            if (push == null) {
                follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
                return
            }
            val data = push.split(";").associate { it.substringBefore("=") to it.substringAfter("=") }
            Robolectric.setupService(MyFirebaseMessagingService::class.java)
                .onMessageReceived(RemoteMessage.Builder("host@fcm").setData(data).build())
            val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
            val notification = pass(10) { manager.allNotifications.firstOrNull() } ?: return println("No notification")
            val extras = notification.extras
            println("Notification: ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            println("  style ${extras.getString(Notification.EXTRA_TEMPLATE)}, channel ${notification.channelId}")
            println("  tap opens ${startUrl(notification.contentIntent)}")
            notification.actions?.forEach { println("  button ${it.title} opens ${startUrl(it.actionIntent)}") }
            if (System.getProperty("tap") != null) follow(shadowOf(notification.contentIntent).savedIntent)
        }
    }

    private fun startUrl(intent: PendingIntent) = shadowOf(intent).savedIntent.let {
        "${it.component?.shortClassName} with START_URL_KEY=${it.getStringExtra(NotificationUtils.START_URL_KEY)}"
    }

    /** Starts the activity that [first] names and each one that it starts in turn. */
    private fun follow(first: Intent) {
        var intent: Intent? = first
        while (intent != null) {
            val component = intent.component
            if (component?.packageName != app.packageName) {
                return println("Opened ${intent.action} on ${intent.data} (${intent.type})")
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            println("Screen: ${component.shortClassName}")
            var shown: String? = null
            intent = pass(15) {
                val url = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
                if (url != shown) println("  WebView loaded $url").also { shown = url }
                for (id in 0L until downloads.requestCount) {
                    if (completed.add(id)) {
                        println("  downloaded ${shadowOf(downloads.getRequest(id)).uri}")
                        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
                    }
                }
                val next = shadowOf(activity).nextStartedActivity
                if (next?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) null.also { allow(activity) } else next
            }
        }
    }

    /** The person taps Allow in the permission dialog. */
    private fun allow(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        println("  asks for ${request.requestedPermissions.joinToString()}: allowed")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
    }
}

/** Lets up to [seconds] pass on the main looper while IO threads work, until [what] gives a value. */
fun <T> pass(seconds: Int, what: () -> T?): T? {
    repeat(seconds * 10) {
        what()?.let { return it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    return null
}
