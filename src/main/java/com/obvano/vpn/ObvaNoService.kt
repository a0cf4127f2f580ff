/*
 * Runs the device VPN tunnel. On a start request it checks the subscription, posts a foreground
 * notification and records that the VPN should be on. A background coroutine then builds a TUN
 * interface that captures all IPv4 and IPv6 traffic, except this app and the listed packages, and
 * hands the TUN file descriptor and the JSON config to XrayManager. Results go to VpnManager's
 * started, stopped and error callbacks, and a once-a-minute loop tears everything down when the
 * subscription lapses. stopVpn is the shared teardown for disconnect, expiry, failed connect,
 * revoke and onDestroy, and a wake lock is held from onCreate until onDestroy.
 */
package com.obvano.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * VPN сервис для Xray-core.
 * Принимает xray JSON конфиг в extra [EXTRA_JSON].
 */
class ObvaNoService : VpnService() {

    /**
     * ACTION_CONNECT is never compared in onStartCommand. Any action other than ACTION_DISCONNECT,
     * including a null action, is treated as a connect as long as the EXTRA_JSON extra is present.
     */
    companion object {
        const val TAG = "ObvaNoService"
        const val EXTRA_JSON = "json"
        const val ACTION_CONNECT = "com.obvano.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.obvano.vpn.DISCONNECT"

        private const val NOTIF_CHANNEL = "obvano_vpn"
        /**
         * startForeground always uses this one ID, so a repeated connect replaces the existing
         * notification instead of adding a second one.
         */
        private const val NOTIF_ID = 1001

        @Volatile
        var instance: ObvaNoService? = null
            private set

        // Приложения, которые исключаются из VPN туннеля.
        private val DISALLOWED_PACKAGES: List<String> = listOf(
            // Банки и платёжные
            "ru.alfabank.mobile.android",
            "ru.vtb24.mobilebanking.android",
            "com.idamob.tinkoff.android",
            "ru.sberbankmobile",
            "ru.sberbank.online",
            "ru.gazprombank.android.mobilebank",
            "ru.rosbank.mobile",
            "ru.psbank",
            "ru.raiffeisennews",
            "ru.sovcombank.mobile",
            "ru.mts.bank",
            "com.openbank",
            "ru.otkritie.mobile",
            "ru.mkb.mobile",
            "ru.homecredit.mobile",
            "ru.rosbank.mobilebank",
            "ru.rostel",
            // Госуслуги
            "ru.gosuslugi",
            "ru.gosuslugi.mobile",
            "ru.mos.app",
            "ru.nalog.mobile",
            // Яндекс и Mail
            "ru.yandex.taxi",
            "ru.yandex.music",
            "ru.yandex.market",
            "ru.yandex.maps",
            "ru.mail.mailapp",
            // Мессенджеры и соцсети
            "ru.oneme.app",
            "ru.vk.vkvideo",
            "com.vk.vkvideo",
            "com.vkontakte.android",
            "ru.ok.android",
            // Телеком
            "ru.mts.mymts",
            "ru.tele2.mytele2",
            "ru.megafon.mlk",
            "ru.beeline.mobile",
            // Маркетплейсы и доставка
            "ru.ozon.app.android",
            "com.wildberries.ru",
            "ru.wildberries",
            "ru.tander.magnit",
            "ru.pyaterochka.app.browser",
            "ru.perekrestok.app",
            "com.x5.ru",
            "ru.lenta",
            "ru.samokat.app",
            "com.kuper.app",
            "ru.dublgis.dgismobile",
            "ru.auto.ara",
            "ru.avito.android",
            "com.avito.android",
            "ru.hh.android",
            "ru.citilink.app",
            "ru.dns.shop.android",
            "ru.mvideo.mobile",
            "ru.eldorado.mobile",
            // Такси и доставка
            "com.citymobil",
            "ru.deliveryclub",
            "ru.foodfox.client",
            "com.yandex.eats",
            // Медиа
            "ru.rt.video",
            "ru.rt.video.tvs",
            "ru.more.tv",
            "ru.ivi.client",
            "ru.kinopoisk",
            "ru.okko",
            "ru.rutube.app",
            "ru.tnt.client",
            "ru.ren.tv",
            "ru.vesti",
        )
    }

    /**
     * Owned by the service from a successful establish() until stopVpn closes it and sets it back
     * to null. While it is null, stopVpn only stops Xray and has no descriptor to close.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * With a SupervisorJob, an exception in one child coroutine does not cancel the others. The IO
     * dispatcher keeps establish() and Xray startup off the main thread. onDestroy cancels this
     * scope, which ends the expiry loop at its next delay.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Захватываем WakeLock
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ObvaNo::VpnWakeLock")
            // The timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms. After that the system drops the
            // lock by itself, which is why onDestroy checks isHeld before releasing.
            wakeLock?.acquire(24 * 60 * 60 * 1000L) // 24 часа
            android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "WakeLock acquired")
        } catch (e: Throwable) {
            android.util.Log.w(com.obvano.vpn.ObvaNoService.TAG, "WakeLock failed: ${e.message}")
        }
    }

    /**
     * The subscription is checked before the action is read, so when it is inactive even a
     * disconnect request takes this early exit. START_NOT_STICKY tells the system not to recreate
     * the service after this stop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Проверка подписки при каждом запуске/перезапуске VPN.
        // Если подписка не активна → stopSelf().
        if (!PaymentManager.isActivated(applicationContext)) {
            android.util.Log.w(com.obvano.vpn.ObvaNoService.TAG, "VPN не запущен: подписка не активна")
            try {
                android.widget.Toast.makeText(
                    applicationContext,
                    "Подписка не активна. Оплатите 110 ₽.",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            } catch (e: Throwable) {}
            stopSelf()
            return START_NOT_STICKY
        }
        val action = intent?.action
        android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "onStartCommand action=$action")

        if (action == ACTION_DISCONNECT) {
            // Стираем флаг "был подключён"
            try {
                // A false value marks a deliberate disconnect. The connect path writes true only
                // after startForeground.
                getSharedPreferences("obvano_prefs", 0).edit()
                    .putBoolean("vpn_was_connected", false).apply()
            } catch (e: Throwable) {}
            // Xray and the TUN are closed before VpnManager is told about the stop. The
            // notification is removed only after that, and then the service ends.
            stopVpn()
            com.obvano.vpn.VpnManager.onServiceStopped()
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }

        val json = intent?.getStringExtra(EXTRA_JSON)
        android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "json length=${json?.length}")

        // Because a connect returns START_STICKY, the system may restart the service with a null
        // intent. json is then null, so such a restart ends here with the "no config" error
        // instead of reconnecting.
        if (json.isNullOrBlank()) {
            android.util.Log.e(com.obvano.vpn.ObvaNoService.TAG, "Нет JSON конфига — останавливаемся")
            com.obvano.vpn.VpnManager.onServiceError("Нет конфига")
            stopSelf()
            return START_NOT_STICKY
        }

        // The notification is posted before the connect coroutine is launched, so the service is
        // already in the foreground while the tunnel is being built.
        startForeground(NOTIF_ID, buildNotification())
        // Помечаем что VPN должен работать
        try {
            getSharedPreferences("obvano_prefs", 0).edit()
                .putBoolean("vpn_was_connected", true).apply()
        } catch (e: Throwable) {}

        // Периодическая проверка подписки — каждую минуту.
        // Если истекла → останавливаем VPN.
        scope.launch {
            while (true) {
                // The first check runs 60 s after the start, not immediately. The loop ends either
                // through break after the teardown or when onDestroy cancels the scope.
                delay(60_000L)
                if (!PaymentManager.isActivated(applicationContext)) {
                    android.util.Log.w(com.obvano.vpn.ObvaNoService.TAG, "subscription expired → stop VPN")
                    try {
                        android.widget.Toast.makeText(
                            applicationContext,
                            "Подписка истекла. VPN отключён.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    } catch (e: Throwable) {}
                    try {
                        // These are the same teardown steps as the disconnect branch, but
                        // vpn_was_connected is left unchanged here.
                        stopVpn()
                        com.obvano.vpn.VpnManager.onServiceStopped()
                        stopForeground(true)
                        stopSelf()
                    } catch (e: Throwable) {
                        android.util.Log.e(com.obvano.vpn.ObvaNoService.TAG, "stop after expiry failed: ${e.message}")
                    }
                    break
                }
            }
        }

        scope.launch {
            connect(json)
        }
        // Returned before connect has finished. The connection result arrives later through the
        // VpnManager callbacks.
        return START_STICKY
    }

    /**
     * Every failure path reports through VpnManager.onServiceError and calls stopSelf. Paths where
     * the TUN already exists also call stopVpn so the descriptor is closed. onServiceStarted is
     * reached only when XrayManager.start returns true.
     */
    private fun connect(json: String) {
        try {
            // ── Создаём TUN ────────────────────────────────────────────────
            val builder = Builder()
                .setSession("Amnezia VPN Plus")
                .setMtu(8500)
                .addAddress("198.18.0.1", 32)
                .addDnsServer("77.88.8.8")   // Яндекс DNS
                .addDnsServer("1.1.1.1")     // Cloudflare
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)

            // ── Split tunneling ────────────────────────────────────────────
            try {
                // Excluding this package makes sockets opened by this app's own process bypass the
                // TUN.
                builder.addDisallowedApplication(packageName) // себя исключаем
                android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "Исключено наше приложение: $packageName")
            } catch (e: Throwable) {
                android.util.Log.w(com.obvano.vpn.ObvaNoService.TAG, "addDisallowedApplication (self): ${e.message}")
            }

            // Неустановленные пакеты бросают исключение — пропускаем их
            var excludedCount = 0
            // addDisallowedApplication throws for packages that are not installed. Each failure is
            // skipped, so excludedCount is the number actually excluded; for example, 12 installed
            // entries would log "12 из" followed by the list size.
            for (pkg in DISALLOWED_PACKAGES) {
                try {
                    builder.addDisallowedApplication(pkg)
                    excludedCount++
                } catch (e: Throwable) {}
            }
            android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "Исключено приложений: $excludedCount из ${DISALLOWED_PACKAGES.size}")

            // establish() returns null when the VPN permission has not been granted or has been
            // revoked. No descriptor exists yet in that case, so that branch does not call
            // stopVpn.
            val established = builder.establish()
            if (established == null) {
                android.util.Log.e(com.obvano.vpn.ObvaNoService.TAG, "establish() вернул null — VPN не создан")
                com.obvano.vpn.VpnManager.onServiceError("Не удалось создать VPN. Проверьте разрешения.")
                stopSelf()
                return
            }
            // The descriptor is stored before Xray starts so that stopVpn can close it if Xray
            // fails or throws.
            tunFd = established
            android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "TUN создан, fd=${established.fd}")

            // ── Запускаем Xray ─────────────────────────────────────────────
            val started = XrayManager.start(json, established.fd)
            if (!started) {
                android.util.Log.e(com.obvano.vpn.ObvaNoService.TAG, "Xray не запустился: ${XrayManager.lastError ?: "неизвестно"}")
                stopVpn()
                com.obvano.vpn.VpnManager.onServiceError("Сервер недоступен. Выберите другой профиль.")
                stopSelf()
                return
            }

            com.obvano.vpn.VpnManager.onServiceStarted()
            android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "VPN работает")

        } catch (e: Throwable) {
            android.util.Log.e(com.obvano.vpn.ObvaNoService.TAG, "Ошибка connect", e)
            com.obvano.vpn.VpnManager.onServiceError("Ошибка подключения: ${e.message ?: "неизвестно"}")
            stopVpn()
            stopSelf()
        }
    }

    /**
     * Each step has its own try block, so a failure while stopping Xray still lets the TUN close
     * and tunFd reset to null.
     */
    private fun stopVpn() {
        try { XrayManager.stop() } catch (e: Throwable) {
            android.util.Log.e(com.obvano.vpn.ObvaNoService.TAG, "stopVpn Xray", e)
        }
        try { tunFd?.close() } catch (e: Throwable) {
            android.util.Log.e(com.obvano.vpn.ObvaNoService.TAG, "stopVpn tunFd", e)
        }
        tunFd = null
        android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "VPN остановлен")
    }

    /**
     * The instance is cleared first, then the tunnel is torn down, and then the scope is cancelled
     * so the expiry loop cannot run stopSelf on a destroyed service.
     */
    override fun onDestroy() {
        instance = null
        stopVpn()
        scope.cancel()
        super.onDestroy()
        // Освобождаем WakeLock
        try {
            // isHeld guards release() in case the 24-hour timeout has already released the lock.
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            android.util.Log.i(com.obvano.vpn.ObvaNoService.TAG, "WakeLock released")
        } catch (e: Throwable) {
            android.util.Log.w(com.obvano.vpn.ObvaNoService.TAG, "WakeLock release failed: ${e.message}")
        }
    }

    /**
     * The system calls this when the VPN permission is revoked or another VPN takes over. It tears
     * down the tunnel and notifies VpnManager, but it neither calls stopSelf nor clears
     * vpn_was_connected.
     */
    override fun onRevoke() {
        stopVpn()
        com.obvano.vpn.VpnManager.onServiceStopped()
        super.onRevoke()
    }

    /**
     * Registering a channel whose ID already exists does not create a duplicate, so calling this
     * on every connect is harmless. Request codes 0 and 1 keep the open and disconnect
     * PendingIntents separate. The disconnect action sends ACTION_DISCONNECT back into
     * onStartCommand.
     */
    private fun buildNotification() = run {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(
            NotificationChannel(NOTIF_CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Уведомление о работе VPN"
                setShowBadge(false)
            }
        )
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val disconnectIntent = Intent(this, ObvaNoService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        val disconnectPending = PendingIntent.getService(
            this, 1, disconnectIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        NotificationCompat.Builder(this, NOTIF_CHANNEL)
            .setContentTitle("Amnezia VPN Plus")
            .setContentText("VPN подключён")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(openPending)
            .addAction(0, "Отключить", disconnectPending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
}
