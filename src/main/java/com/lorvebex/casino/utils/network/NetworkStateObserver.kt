package com.lorvebex.casino.utils.network

import java.util.Observable
import java.util.Observer

/**
 * Reacts only to the Changed events; OnNetworkConnected and OnNetworkDisconnected are ignored
 * here.
 */
open class NetworkStateObserver : Observer {
    /**
     * Broadcasts call this on the main thread, but addNetworkObserver calls it on the caller's
     * thread.
     */
    override fun update(observable: Observable?, arg: Any?) {
        when (arg) {
            is OnNetworkChangedToConnected -> onConnected()
            is OnNetworkChangedToDisconnected -> onDisconnected()
        }
    }

    /**
     * Defaults do nothing, so subclasses override only what they need.
     */
    open fun onConnected() {
    }

    open fun onDisconnected() {
    }

    /**
     * return boolean, defines whether to immediately send the state via `update(observable: Observable?, arg: Any?)`
     * when observer is added by INetworkObserver.addNetworkObserver(observer)
     * return true in override method if you want to receive state in update now
     * important:: You should clear the method of onConnected or onDisconnected to avoid problems with recursive action
     * i.e. you execute a request to the server when network is on, on notifyWhenAdd and your request is not async
     * therefore you received the data in the onConnected method and this is at the root of execution before the return of the notifyWhenAdd method. If the request is then launched while the load is in notifyWhenAdd, then after loading it can be written to onConnected, etc. and it turns out that ou will receive the response on notifyWhenAdd and each time in the onConnected method, if use loadData(onConnected method)
     */
    open fun notifyWhenAdd(): Boolean = false
}
