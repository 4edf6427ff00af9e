package com.lorvebex.casino.utils.network

/***
 * Event, when we get the connection with the internet
 */
class OnNetworkChangedToConnected {
}
