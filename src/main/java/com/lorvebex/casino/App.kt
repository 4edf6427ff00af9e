package com.lorvebex.casino

import android.app.Application
import com.google.firebase.FirebaseApp
import com.lorvebex.casino.utils.NotificationUtils
import com.lorvebex.casino.utils.network.INetworkObserver
import com.lorvebex.casino.utils.network.NetworkConnectionChangeListenerManager
import java.util.Observer

class App : Application(), INetworkObserver {

    private lateinit var networkManager: NetworkConnectionChangeListenerManager

    override fun onCreate() {
        super.onCreate()
        // No manifest merger adds Firebase's init provider, so FirebaseApp starts here
        FirebaseApp.initializeApp(this)
        NotificationUtils.createNotificationChannel(this)
        networkManager = NetworkConnectionChangeListenerManager.register(this)
    }

    override fun addNetworkObserver(observer: Observer) {
        networkManager.addNetworkObserver(observer)
    }

    override fun deleteNetworkObserver(observer: Observer) {
        networkManager.deleteNetworkObserver(observer)
    }
}
