package com.obvano.vpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.obvano.vpn.data.SubscriptionRepository

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Один раз при первом запуске просим пользователя отключить battery optimization
        // для приложения.
        requestIgnoreBatteryOptimizations()

        AppLog.init(applicationContext)
        DeviceIdManager.getDeviceId(applicationContext)

        SubscriptionRepository.init(applicationContext)

        XrayManager.init(applicationContext)

        setContent {
            MainMenuScreen()
        }
    }

    /** Показывает системный диалог «Разрешить приложению работать в фоне без ограничений».
     *  Вызывается один раз — дальнейший запрос не покажется после ответа. */
    private fun requestIgnoreBatteryOptimizations() {
        try {
            val prefs = getSharedPreferences("obvano_prefs", MODE_PRIVATE)
            // The flag is saved before startActivity, so the dialog shows at most once, even if it
            // is dismissed or the app dies while it is open.
            if (prefs.getBoolean("battery_opt_requested", false)) {
                Log.i("MainActivity", "battery opt already requested, skip")
                return
            }
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                // If the app is already exempt, the flag is recorded so later launches skip the
                // PowerManager query.
                prefs.edit().putBoolean("battery_opt_requested", true).apply()
                Log.i("MainActivity", "battery opt already granted")
                return
            }
            prefs.edit().putBoolean("battery_opt_requested", true).apply()
            val intent = Intent().apply {
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:$packageName")
            }
            // If no activity handles this intent, the exception falls into the catch below.
            startActivity(intent)
            Log.i("MainActivity", "battery opt dialog shown")
        } catch (t: Throwable) {
            // Если показать экран не удалось — просто логируем
            Log.w("MainActivity", "battery opt request failed: ${t.message}")
            // В любом случае помечаем что спросили, чтобы не беспокоить в следующий раз
            try {
                // The prefs are looked up again because the earlier reference is out of scope
                // here. The inner catch keeps onCreate from failing.
                getSharedPreferences("obvano_prefs", MODE_PRIVATE)
                    .edit().putBoolean("battery_opt_requested", true).apply()
            } catch (_: Throwable) {}
        }
    }
}
