/*
 * Posts one reminder notification after a boot broadcast, and only when a stored flag says the VPN
 * was connected before the reboot and PaymentManager.isActivated reports an active subscription.
 * The tunnel is not started here: tapping the notification opens MainActivity. Any failure while
 * building or posting the notification is caught and logged, so onReceive does not throw.
 */
package com.obvano.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Ловит BOOT_COMPLETED / QUICKBOOT_POWERON. Если до перезагрузки VPN был подключен
 * (prefs vpn_was_connected=true) и подписка активна, показываем уведомление
 * «нажмите чтобы подключиться».
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Two actions pass this check: the standard boot-completed action and the quick-boot
        // power-on action; any other action returns early.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != "android.intent.action.QUICKBOOT_POWERON") return
        Log.i("BootReceiver", "boot completed")

        val prefs = context.getSharedPreferences("obvano_prefs", Context.MODE_PRIVATE)
        // Read from the same obvano_prefs file MainActivity uses; it defaults to false, so an
        // empty prefs file never gets a reminder.
        val wasConnected = prefs.getBoolean("vpn_was_connected", false)
        if (!wasConnected) {
            Log.i("BootReceiver", "VPN wasn't connected before reboot, skip")
            return
        }
        if (!PaymentManager.isActivated(context)) {
            Log.i("BootReceiver", "subscription not active, skip autostart")
            return
        }

        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                "obvano_boot",
                "Автозапуск VPN",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Напоминание запустить VPN после перезагрузки" }
            nm.createNotificationChannel(channel)

            val openIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and
            // FLAG_IMMUTABLE is needed on newer Android versions.
            val pending = PendingIntent.getActivity(
                context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notif = NotificationCompat.Builder(context, "obvano_boot")
                .setContentTitle("Amnezia VPN Plus")
                .setContentText("Нажмите, чтобы восстановить VPN-подключение")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
            // The fixed id 3001 means a repeated boot replaces the reminder instead of stacking a
            // second one.
            nm.notify(3001, notif)
            Log.i("BootReceiver", "boot notification posted")
        } catch (t: Throwable) {
            Log.e("BootReceiver", "notification failed: ${t.message}")
        }
    }
}
