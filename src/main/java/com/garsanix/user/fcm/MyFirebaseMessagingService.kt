package com.garsanix.user.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.garsanix.user.R
import com.garsanix.user.activities.ReadNotificationActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows each push as a notification. Its data becomes the extras of ReadNotificationActivity,
 * which reads notification_type and then senderId (chat), notification_id and contact_id
 * (support_reply) or notification_id, category_id, sp_user_id and recurring_type (the others).
 * A chat notification takes the sender's id, so the chat screen can clear it.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        // This id is both the notification id and the PendingIntent request code. A chat uses the
        // sender's id, so one sender has one notification that each push replaces. A missing or
        // non-numeric id falls back to the clock cut down to an Int, so that push replaces
        // nothing.
        val notifyId = (if (data["notification_type"] == KEY_CHAT) data["senderId"] else data["notification_id"])
            ?.toIntOrNull() ?: System.currentTimeMillis().toInt()

        val intent = Intent(this, ReadNotificationActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every data pair becomes a String extra, which is where ReadNotificationActivity looks
        // for them.
        for ((key, value) in data) intent.putExtra(key, value)
        // With FLAG_UPDATE_CURRENT, a later push with the same id replaces the extras of the
        // earlier pending intent.
        val pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android 8 on. Creating an existing channel again changes nothing but
        // its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notification), NotificationManager.IMPORTANCE_HIGH))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(data["title"] ?: getString(R.string.app_name))
            .setContentText(data["message"])
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        notificationManager.notify(notifyId, notification)
    }

    companion object {
        const val KEY_CHAT = "chat"
        const val KEY_REQ_ACCEPTED = "request_accepted"
        private const val CHANNEL_ID = "garsanix_notifications"
    }
}
