package com.lorvebex.casino

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.lorvebex.casino.stubs.pass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication() as App

/** Lets up to a minute pass on the main looper, as the start command does, until [what] gives a value. */
fun <T> await(what: () -> T?): T = pass(60, what) ?: throw AssertionError("timed out")

/** Turns every network on or off and sends the broadcast that Android sends then. */
fun setNetwork(connected: Boolean) {
    val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
    connectivityManager.allNetworks.forEach { shadowOf(connectivityManager.getNetworkInfo(it)).setConnectionStatus(connected) }
    @Suppress("DEPRECATION")
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    shadowOf(Looper.getMainLooper()).idle()
}
