/*
 * Handles Firebase push events. Each refreshed token goes to AppsFlyer for uninstall tracking.
 * Each message is first shown as a notification through NotificationUtils. If the message data
 * carries a track_open link, that link is then requested off the main thread through Network.
 */
package com.lorvebex.casino.services

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvebex.casino.newtwork.Network
import com.lorvebex.casino.utils.NotificationUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The superclass call runs first, then the same token is handed to AppsFlyer.
     */
    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        // Pass the new token to AppsFlyer for uninstall tracking
        AppsFlyerLib.getInstance()
            .updateServerUninstallToken(applicationContext, refreshedToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Handle the received notification
        NotificationUtils.showNotification(
            applicationContext,
            remoteMessage
        )

        // Если пришла ссылка на отслеживание, то запускаем его
        val trackOpenUrl = remoteMessage.data["track_open"]
        // A missing or empty track_open value skips tracking entirely.
        if (!trackOpenUrl.isNullOrEmpty()) {
            try {
                // Each message creates a new IO scope, so the request runs off the main thread and
                // is not tied to the service's lifetime.
                CoroutineScope(Dispatchers.IO).launch {
                    // Do the network request
                    Network.trackUrl(trackOpenUrl)
                }
            }
            catch (ignore: Throwable) {}
        }
    }
}
