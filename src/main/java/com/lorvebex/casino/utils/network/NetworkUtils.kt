/*
 * Reports whether any network known to the system is currently connected.
 */
package com.lorvebex.casino.utils.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build

object NetworkUtils {

    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null arrays or null info count as disconnected, and any stops at the first connected
        // network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return connectivityManager.allNetworks?.filterNotNull()?.asSequence()
                ?.any { connectivityManager.getNetworkInfo(it)?.isConnected ?: false } ?: false
        }

        // Older API levels scan the legacy NetworkInfo list for State.CONNECTED.
        val allNetworkInfo = connectivityManager.allNetworkInfo
        if (allNetworkInfo != null) {
            for (anInfo in allNetworkInfo) {
                if (anInfo.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }
        }
        return false
    }
}
