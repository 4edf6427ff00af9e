/*
 * Turns incoming Firebase data messages into one system notification that opens SplashActivity.
 * showNotification picks the path. With an "image" URL it loads the bitmap through Glide and
 * builds a big-picture style. With no URL, a null bitmap or a failed load it builds a big-text
 * style instead. Both styles go to createNotificationWithStyle, which builds the launch intent,
 * adds optional action buttons from a JSON "actions" field and posts the notification. On API 26+
 * createNotificationChannel must run before posting so that CHANNEL_ID exists. Every post reuses
 * the same tag and NOTIFICATION_ID, so a new message replaces the one shown before.
 */
package com.lorvebex.casino.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorvebex.casino.R
import com.lorvebex.casino.activities.SplashActivity
import com.lorvebex.casino.models.NotificationAction

internal object NotificationUtils {

    private const val CHANNEL_ID = "SDK_CHANNEL_ID"

    /**
     * Fixed id shared by every post, so at most one of these notifications is visible at a time.
     */
    private const val NOTIFICATION_ID = 10223

    /**
     * Extra key under which the URL to open is put on the launch intent; each action button reuses
     * it with its own value.
     */
    internal const val START_URL_KEY = "START_URL_KEY"

    fun hideNotifications(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }

    fun createNotificationChannel(context: Context) {
        // Notification channels exist only from API 26; on older devices nothing is created and
        // the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val channel = NotificationChannel(CHANNEL_ID, name, importance)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showNotification(context: Context, remoteMessage: RemoteMessage) {
        val imageUrl = remoteMessage.data["image"]

        if (imageUrl.isNullOrEmpty()) {
            buildAndShowTextNotification(context, remoteMessage)
        } else {
            // submit() starts the load asynchronously and the returned future is not kept, so the
            // notification is posted only from one of the listener callbacks below.
            Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (resource == null) {
                            buildAndShowTextNotification(context, remoteMessage)
                        } else {
                            buildAndShowImageNotification(context, remoteMessage, resource)
                        }

                        // Returning false leaves Glide to finish its normal handling of the result
                        // after the notification is built.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A failed image download still shows the message, just without the
                        // picture.
                        buildAndShowTextNotification(context, remoteMessage)
                        return false
                    }
                })
                .submit()
        }
    }

    @Suppress("DEPRECATION")
    internal fun buildAndShowTextNotification(
        context: Context,
        remoteMessage: RemoteMessage
    ) {
        // The title is not set here; createNotificationWithStyle applies it from the same data
        // map.
        val message = remoteMessage.data["body"]
        val style = NotificationCompat.BigTextStyle()
            .bigText(message)
        createNotificationWithStyle(context, remoteMessage, style)
    }

    internal fun buildAndShowImageNotification(
        context: Context,
        remoteMessage: RemoteMessage,
        resource: Bitmap
    ) {
        val message = remoteMessage.data["body"]
        val title = remoteMessage.data["title"]
        val style = NotificationCompat.BigPictureStyle()
            .bigPicture(resource)
            .setBigContentTitle(title)
            .setSummaryText(message)

        createNotificationWithStyle(context, remoteMessage, style)
    }

    private fun createNotificationWithStyle(
        context: Context,
        remoteMessage: RemoteMessage,
        style: NotificationCompat.Style
    ) {
        // Main intent (click open the app)
        val intent = Intent(context, SplashActivity::class.java)
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // makes the splash screen start in a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val mainUrl = remoteMessage.data["click_action"]
        if (!mainUrl.isNullOrEmpty()) {
            intent.putExtra(START_URL_KEY, mainUrl)
        }

        val title = remoteMessage.data["title"]
        val message = remoteMessage.data["body"]
        // Only the exact string "high" raises priority; a missing or differently spelled value
        // gives default priority.
        val priority = if (remoteMessage.data["priority"] == "high")
            NotificationCompat.PRIORITY_HIGH
        else
            NotificationCompat.PRIORITY_DEFAULT
        // The large icon is set only when the launcher drawable is a BitmapDrawable; any other
        // drawable type gives null and the large icon is skipped.
        val largeIcon =
            ContextCompat.getDrawable(context, R.mipmap.ic_launcher)?.let {
                if (it is BitmapDrawable) {
                    it.bitmap
                } else {
                    null
                }
            }
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)


        //Main notification builder
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(priority)
            .setStyle(style)
            .setSound(defaultSoundUri)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        val actionsAsString = remoteMessage.data["actions"]
        if (!actionsAsString.isNullOrEmpty()) {
            try {
                // Malformed JSON throws here and is caught below, so the notification still posts,
                // just without buttons.
                val actions: ArrayList<NotificationAction> = Gson().fromJson(
                    actionsAsString,
                    object : TypeToken<ArrayList<NotificationAction>>() {}.type
                )
                if (!actions.isNullOrEmpty()) {
                    actions.forEachIndexed { index, notificationAction ->
                        val intentAction = Intent(intent)
                        intentAction.putExtra(START_URL_KEY, notificationAction.action)
                        // The list index is the request code so each button gets its own
                        // PendingIntent; for two actions the codes are 0 and 1. With equal codes,
                        // FLAG_UPDATE_CURRENT would make the buttons share the last action's
                        // extras.
                        val actionPendingIntent = PendingIntent.getActivity(
                            context,
                            index,
                            intentAction,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // An icon id of 0 adds the button with no icon.
                        builder.addAction(0, notificationAction.title, actionPendingIntent)
                    }
                }
            } catch (e: Throwable) {
                Log.d("createNotifWithStyle", e.message)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID)
        }

        // Request code 10000 keeps the tap intent apart from the action intents as long as there
        // are fewer than 10000 actions.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                10000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        builder.setContentIntent(pendingIntent)

        val notification = builder.build()

        // Looks up the platform's "right_icon" view id in the android package; getIdentifier
        // returns 0 when it is absent, and then no view is hidden.
        val rightIconId =
            context.resources.getIdentifier("right_icon", "id", android.R::class.java.getPackage()?.name)
        if (rightIconId != 0) {
            notification.contentView?.setViewVisibility(rightIconId, View.INVISIBLE)
            notification.bigContentView?.setViewVisibility(rightIconId, View.INVISIBLE)
        }
        if (notification.icon != 0) {
            notification.contentView?.setViewVisibility(notification.icon, View.INVISIBLE)
        }
        if (notification.icon != 0) {
            notification.bigContentView?.setViewVisibility(notification.icon, View.INVISIBLE)
        }

        val notificationManager = NotificationManagerCompat.from(context)

        // On API 26+ the notification is keyed by the CHANNEL_ID tag plus the id; below that by
        // the id alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notify(CHANNEL_ID, NOTIFICATION_ID, notification)
        } else {
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }
}
