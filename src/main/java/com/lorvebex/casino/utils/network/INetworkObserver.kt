/*
 * Contract for adding and removing observers of network-state events.
 */
package com.lorvebex.casino.utils.network

import java.util.Observer

interface INetworkObserver {

    fun addNetworkObserver(observer: Observer)

    fun deleteNetworkObserver(observer: Observer)

}
