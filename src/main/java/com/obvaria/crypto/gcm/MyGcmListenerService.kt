/*
 * Turns each incoming GCM message into a system notification. onMessageReceived reads the title
 * and message from the payload and, only when the receiveNotification flag is true, passes them to
 * sendNotification. sendNotification builds a notification that reopens LoginActivity on tap,
 * creates its channel on Android 8.0 and later, and posts it under the id read from
 * NotificationID.id.
 */
package com.obvaria.crypto.gcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.gcm.NotificationID
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.utils.receiveNotification
import com.google.android.gms.gcm.GcmListenerService

class MyGcmListenerService : GcmListenerService() {

    override fun onMessageReceived(from: String?, data: Bundle?) {

        // The payload Bundle and its "title" entry must be present: a null data throws at this !!,
        // and a missing title throws at the !! in the log line below.
        val title = data!!.getString("title")
        var message = data.getString("message")
        Log.d(TAG, "Title: " + title!!)
        // A missing "message" becomes an empty string, so the notification text is never null.
        if (message == null) {
            message = ""
        }
        if(receiveNotification)
            sendNotification(title, message)
    }

    private fun sendNotification(title: String?, message: String, type: String) {
        sendNotification(title, message)
    }


    private fun sendNotification(title: String?, message: String) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The tap reopens LoginActivity on top of the existing task. FLAG_ONE_SHOT lets this
        // PendingIntent fire only once; FLAG_IMMUTABLE is required from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        // The same channel id is set on the builder and, on API 26 and later, created below, so
        // the notification is posted to the channel that was registered.
        val channelId = "my_channel_01"
        var channel: NotificationChannel? = null
        // NotificationChannel exists only from API 26, so channel stays null on older devices and
        // is dereferenced only under the same version check further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel(channelId, "Channel", NotificationManager.IMPORTANCE_HIGH)
        }

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notify_sta)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setChannelId(channelId)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not make a duplicate, so running this on
        // every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(channel!!)
        }
        // If the id matches a notification already on screen, notify replaces that notification
        // instead of adding another.
        val id = NotificationID.id
        notificationManager.notify(id, notificationBuilder.build())
    }

    companion object {

        private val TAG = "MyGcmListenerService"
        private val MSG_TYPE_GENERAL = "general"
        private val MSG_TYPE_DESTINO = "destino"
        private val MSG_TYPE_PARADA_ANTES = "parada_antes"
    }
}
