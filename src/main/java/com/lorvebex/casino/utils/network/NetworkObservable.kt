package com.lorvebex.casino.utils.network

import java.util.Observable

/**
 * Can be used to receive network state updates
 * Usable values: OnNetworkChangedToConnected and OnNetworkChangedToDisconnected
 * [NetworkStateObserver]
 */
internal class NetworkObservable : Observable() {

    /**
     * Sent on every broadcast, whether or not the state changed.
     */
    fun onNetworkStateChanged(isNetworkEnabled: Boolean) {
        // Without setChanged, notifyObservers delivers nothing.
        setChanged()
        notifyObservers(
            if (isNetworkEnabled) OnNetworkConnected() else OnNetworkDisconnected()
        )
    }

    fun onStateChangedToConnected() {
        setChanged()
        notifyObservers(OnNetworkChangedToConnected())
    }

    fun onStateChangedToDisconnected() {
        setChanged()
        notifyObservers(OnNetworkChangedToDisconnected())
    }
}
