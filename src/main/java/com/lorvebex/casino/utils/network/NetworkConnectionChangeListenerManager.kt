/*
 * Reacts to connectivity and Wi-Fi state broadcasts by re-checking connectivity through
 * NetworkUtils and forwarding the result to a NetworkObservable. Every broadcast sends a raw
 * connected or disconnected event. Transition events are sent only when the result differs from
 * the cached flag. register seeds that flag with the current state before the receiver starts.
 */
package com.lorvebex.casino.utils.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.util.Log
import java.util.Observer

class NetworkConnectionChangeListenerManager internal constructor(
    private val observable: NetworkObservable,
    private var networkStateEnabledCachedValue: Boolean = false,
) : BroadcastReceiver(), INetworkObserver {

    override fun onReceive(context: Context, intent: Intent) {
        val isNetworkEnabled = NetworkUtils.isConnected(context)
        observable.onNetworkStateChanged(isNetworkEnabled)
        // With the cache false and a broadcast finding a network, observers get OnNetworkConnected
        // and then OnNetworkChangedToConnected.
        if (networkStateEnabledCachedValue != isNetworkEnabled) {
            // The cache must be updated first, because notifyState reads it.
            networkStateEnabledCachedValue = isNetworkEnabled
            notifyState()
        }
    }

    /**
     * Callable directly to resend the cached state to every observer, even if nothing changed.
     */
    fun notifyState() {
        if (networkStateEnabledCachedValue) {
            observable.onStateChangedToConnected()
        } else {
            observable.onStateChangedToDisconnected()
        }
    }

    override fun addNetworkObserver(observer: Observer) {
        observable.addObserver(observer)
        // Only an opted-in NetworkStateObserver gets this immediate replay, and only the new
        // observer receives it.
        if (observer is NetworkStateObserver && observer.notifyWhenAdd()) {
            if (networkStateEnabledCachedValue) {
                observer.update(observable, OnNetworkChangedToConnected())
            } else {
                observer.update(observable, OnNetworkChangedToDisconnected())
            }
        }
    }

    override fun deleteNetworkObserver(observer: Observer) {
        observable.deleteObserver(observer)
    }

    companion object {
        @Suppress("DEPRECATION")
        private fun getFilter() = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        }

        fun register(context: Context): NetworkConnectionChangeListenerManager {
            val result = NetworkConnectionChangeListenerManager(NetworkObservable(), NetworkUtils.isConnected(context))
            context.registerReceiver(result, getFilter())
            return result
        }

        fun unregister(context: Context, listener: NetworkConnectionChangeListenerManager) {
            try {
                // Unregistering a receiver that is not registered throws, so a second call only
                // logs.
                context.unregisterReceiver(listener)
            } catch (e: Exception) {
                Log.e("NetworkConnection", "NetworkConnectionChangeListenerManager unregister error", e)
            }
        }
    }
}
