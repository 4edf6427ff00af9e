package com.lorvebex.casino.utils.network

/**
 * The Internet connection is available
 */
internal class OnNetworkConnected {
}
