/*
 * Moves a service into the foreground with a low-importance notification and hands that
 * notification to a helper service. startForeground must come before stopForeground. The bind to
 * the assist service completes asynchronously through the ServiceConnection, which drops its own
 * binding as soon as the assist service has taken and released the notification.
 */
package tv.athena.filetransfer.impl.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import tv.athena.filetransfer.impl.service.ForegroundAssistService

/**
 * Puts a service into the foreground; the assist service takes the same notification id and leaves
 * with it, so the notification is removed while the service stays in the foreground.
 */
class ServiceForegroundHelper(private val service: Service) {
    /**
     * Built lazily and kept, so the service and the assist service post the very same
     * Notification, and the channel is created only on first use.
     */
    private val notification by lazy { buildNotification() }

    fun startForeground(assist: Class<out Service>) {
        service.startForeground(NOTIFICATION_ID, notification)
        service.bindService(Intent(service, assist), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                (binder as? ForegroundAssistService.LocalBinder)?.getService()?.apply {
                    startForeground(NOTIFICATION_ID, notification)
                    stopForeground(true)
                }
                service.unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }, Context.BIND_AUTO_CREATE)
    }

    fun stopForeground() {
        service.stopForeground(true)
    }

    private fun buildNotification(): Notification {
        // From Android O a notification needs a channel; createNotificationChannel may be called
        // again with the same ID, so no check for an existing channel is needed.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "File transfer", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(service, CHANNEL_ID)
        } else {
            Notification.Builder(service)
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("File transfer")
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "tv.athena.filetransfer"
    }
}
