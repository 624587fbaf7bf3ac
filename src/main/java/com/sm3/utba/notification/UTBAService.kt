/*
 * Runs a foreground service that keeps a dynamically registered UTBABroadcastReceiver listening
 * for CONNECTIVITY_CHANGE. onCreate builds the filter, posts the foreground notification and
 * creates the receiver. onStartCommand registers the receiver again on every start, and onDestroy
 * unregisters it. onCreate must run before onStartCommand, which dereferences the receiver with
 * !!.
 */
package com.sm3.utba.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.sm3.utba.anycall.R

class UTBAService : Service() {
    private var receiver: UTBABroadcastReceiver? = null
    private var connectivityFilter: IntentFilter? = null

    /**
     * The channel has IMPORTANCE_NONE, so its notifications are suppressed. The id is returned for
     * use by the notification builder.
     */
    private fun createChannel(id: String, name: String): String {
        val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = ContextCompat.getColor(this, R.color.colorPrimary)
        ((getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager).createNotificationChannel(channel)
        return id
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        connectivityFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        // Notification channels exist only from API 26, so older versions get a bare notification
        // built without a channel.
        val notification: Notification = if (Build.VERSION.SDK_INT >= 26) {
            val channelId = createChannel(
                "com.sm3.utba.anycall",
                resources.getString(R.string.app_name) + " " + resources.getString(R.string.notiChannelServiceName)
            )
            NotificationCompat.Builder(this, channelId).setSmallIcon(R.mipmap.ic_menu_noti).setCategory("service").setPriority(-2).setContentTitle(resources.getString(R.string.app_name) + " " + resources.getString(R.string.notiServiceContentTitlePostfix))
                .setContentText(resources.getString(R.string.notiServiceContentText)).build()
        } else {
            NotificationCompat.Builder(this).build()
        }
        // The companyID resource doubles as the notification id, so it must parse as an integer or
        // toInt throws.
        startForeground(resources.getString(R.string.companyID).toInt(), notification)
        if (receiver == null) {
            receiver = UTBABroadcastReceiver()
        }
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Once this receiver has seen a connectivity broadcast, it is unregistered before being
        // registered again.
        if (receiver!!.getConnectivityReceived()) {
            unregisterReceiver(receiver)
        }
        registerReceiver(receiver, connectivityFilter)
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY
    }
}
