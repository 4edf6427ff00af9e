package com.lorvebex.casino.utils.network

    /***
     * Event, when the connection is lost with the Internet
     */
class OnNetworkChangedToDisconnected {
}
