package com.lorvebex.casino.utils.network

/**
 * The internet connection is missing
 */
internal class OnNetworkDisconnected {
}
