/*
 * Holds the user on a splash screen until a base URL has been fetched and the device identifiers
 * are stored, and then opens MainActivity. initAndStartApp is called from several places: the
 * Firebase token success and failure callbacks, a 30-second fallback timer, and the network
 * observer when the connection comes back. The isInitiated flag lets only the first call made
 * while connected go ahead. That call fetches and retries the base URL on the IO dispatcher and
 * pads the wait. getUidAndGaid then fills uid and gaid in Prefs, and startMainScreen forwards any
 * start URL before the activity finishes.
 */
package com.lorvebex.casino.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView
import android.widget.Toast
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.iid.FirebaseInstanceId
import com.lorvebex.casino.App
import com.lorvebex.casino.R
import com.lorvebex.casino.newtwork.Network
import com.lorvebex.casino.utils.NotificationUtils
import com.lorvebex.casino.utils.Prefs
import com.lorvebex.casino.utils.network.NetworkStateObserver
import com.lorvebex.casino.utils.network.NetworkUtils
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : BaseActivity() {

    internal lateinit var prefs: Prefs
    var isInitiated = false

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others in uiScope.
     */
    private val uiJob = SupervisorJob()
    val uiScope = CoroutineScope(Dispatchers.Main + uiJob)

    private val networkStateObserver = object : NetworkStateObserver() {

        override fun onConnected() {
            if (isFinishing) {
                return
            }
            super.onConnected()
            uiScope.launch {
                if (findViewById<WebView>(R.id.webView) != null) {
                    // Once setup has begun, a reconnect only reloads the page. Before that, it
                    // starts the flow that an earlier offline attempt could not.
                    if (isInitiated) {
                        findViewById<WebView>(R.id.webView).reload()
                    } else {
                        initAndStartApp()
                    }
                }
            }
        }

        override fun onDisconnected() {
            if (isFinishing) {
                return
            }
            super.onDisconnected()
        }

        override fun notifyWhenAdd(): Boolean {
            return true
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideSystemUI()

        setContentView(R.layout.activity_splash)
        prefs = Prefs(this)

        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(
            this,
            { instanceIdResult ->
                prefs.pushToken = instanceIdResult.token
                initAndStartApp()
            })
            .addOnFailureListener { initAndStartApp() }
        NotificationUtils.hideNotifications(this)
        AppsFlyerLib.getInstance().sendDeepLinkData(this)
        // This is the fallback for when the Firebase callback never arrives. If setup already
        // started, the isInitiated guard turns this call into a no-op.
        uiScope.launch {
            delay(30000)
            initAndStartApp()
        }
    }

    override fun onResume() {
        super.onResume()
        (applicationContext as App).addNetworkObserver(networkStateObserver)
    }

    override fun onPause() {
        super.onPause()
        (applicationContext as App).deleteNetworkObserver(networkStateObserver)
    }

    fun initAndStartApp() {
        // When offline, only a toast is shown and isInitiated stays false, so a later reconnect or
        // the timer can try again.
        if (NetworkUtils.isConnected(this)) {
            if (isInitiated) {
                return
            }
            // The flag is set before the coroutine starts, so overlapping callers return at once.
            isInitiated = true
            uiScope.launch {
                var baseUrl: String? = null
                var count = 1

                baseUrl = withContext(Dispatchers.IO) {
                    Network.getBaseUrl("https://tracker.example?app_id=APP_ID&v=2")
                }
                if (baseUrl != null) {
                    prefs.baseUrl = baseUrl
                } else {
                    delay(1000)
                    // Retry every second; after 30 attempts stop if a base URL is already stored
                    while (true) {
                        count++
                        if (count > 30 && prefs.baseUrl.isNotEmpty()) {
                            break
                        }
                        baseUrl = withContext(Dispatchers.IO) {
                            Network.getBaseUrl("https://tracker.example?app_id=APP_ID&v=2")
                        }
                        if (baseUrl != null) {
                            prefs.baseUrl = baseUrl
                            break
                        } else {
                            delay(1000)
                        }
                    }
                }

                // The wait is padded toward about five seconds. For example, success on the first
                // try (count 1) waits 4000 ms, and count 3 waits 2000 ms.
                if (count < 5) {
                    delay(5000 - (count * 1000L))
                }
                getUidAndGaid()
            }

        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        }
    }

    private fun getUidAndGaid() {
        // An existing uid is kept. If reading ANDROID_ID throws, a random UUID is stored instead.
        if (prefs.uid.isEmpty()) {
            try {
                @SuppressLint("HardwareIds") val androidId = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                prefs.uid = androidId
            } catch (e: Throwable) {
                prefs.uid = UUID.randomUUID().toString()
            }
        }
        uiScope.launch {
            if (prefs.gaid.isEmpty()) {
                // The advertising ID lookup blocks, so it runs on the IO dispatcher. Any failure
                // falls back to a random UUID, so gaid is always set here.
                val gaid = withContext(Dispatchers.IO) {
                    try {
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@SplashActivity)
                        adInfo.id
                    } catch (e: Throwable) {
                        UUID.randomUUID().toString()
                    }
                }
                prefs.gaid = gaid
                // The first run waits 1 s after storing gaid, and later runs wait 2 s. Both paths
                // finish the splash after opening MainActivity.
                delay(1000)
                startMainScreen()
                finish()
            } else {
                delay(2000)
                startMainScreen()
                finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops the pending timer, the retry loop and any delayed launch of
        // MainActivity.
        uiJob.cancel()
    }

    internal fun startMainScreen() {
        val intentToOpen = Intent(this@SplashActivity, MainActivity::class.java)
        if (intent.hasExtra(NotificationUtils.START_URL_KEY)) {
            intentToOpen.putExtra(NotificationUtils.START_URL_KEY, intent.getStringExtra(NotificationUtils.START_URL_KEY))
        }
        // A hierarchical data URI is written after the notification extra, so it replaces that
        // extra's start URL.
        intent.data?.let {
            if (it.isHierarchical) {
                intent.dataString?.let { uri ->
                    intentToOpen.putExtra(NotificationUtils.START_URL_KEY, uri)
                }
            }
        }
        startActivity(intentToOpen)
    }

    override fun onBackPressed() {
        // Back is ignored once setup has begun, so the flow cannot be interrupted halfway.
        if (!isInitiated) {
            super.onBackPressed()
        }
    }
}
