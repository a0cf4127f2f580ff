package com.obvano.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BootReceiverTest : AppTest() {

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun boot(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun afterBootAConnectedVpnWithActiveSubscriptionOffersToReconnect() {
        val prefs = app.getSharedPreferences("obvano_prefs", Context.MODE_PRIVATE)
        runBlocking { PaymentManager.register(app) }
        prefs.edit().putBoolean("vpn_was_connected", true).commit()
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals("unpaid: no notification", 0, notifications.size)

        helper.markPaid(deviceId, 30)
        runBlocking { PaymentManager.checkStatus(app) }
        prefs.edit().putBoolean("vpn_was_connected", false).commit()
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals("was not connected: no notification", 0, notifications.size)

        prefs.edit().putBoolean("vpn_was_connected", true).commit()
        boot(Intent.ACTION_BOOT_COMPLETED)
        val notification = notifications.single()
        assertEquals("Нажмите, чтобы восстановить VPN-подключение", shadowOf(notification).contentText)
    }
}
