package com.lorvebex.casino

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication() as App

/** Runs the main looper, letting time pass, while IO threads work, until [what] gives a value. */
fun <T> await(what: () -> T?): T {
    repeat(600) {
        what()?.let { return it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}

/** Turns every network on or off and sends the broadcast that Android sends then. */
fun setNetwork(connected: Boolean) {
    val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
    connectivityManager.allNetworks.forEach { shadowOf(connectivityManager.getNetworkInfo(it)).setConnectionStatus(connected) }
    @Suppress("DEPRECATION")
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    shadowOf(Looper.getMainLooper()).idle()
}
