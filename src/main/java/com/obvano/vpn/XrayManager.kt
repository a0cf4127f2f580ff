/*
 * Wraps the libv2ray Xray core behind one process-wide controller. init must run first: it fills a
 * geo data directory under filesDir, then initialises the core environment with that path and a
 * random device id. start rewrites the caller's JSON config unless told not to, replaces any
 * running core, and starts a new loop on a TUN file descriptor. stop and isRunning act on the
 * stored controller. Failures are caught and logged, and most are exposed through lastError rather
 * than thrown; measurePing runs a latency test on the IO dispatcher.
 */
package com.obvano.vpn

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

import org.json.JSONObject

/**
 * Управляет Xray ядром через libv2ray.
 */
object XrayManager {

    private const val TAG = "XrayManager"

    /**
     * Holds the running core. It is set only after startLoop succeeds and cleared by a successful
     * stop.
     */
    private var controller: CoreController? = null
    /**
     * Volatile so that a failure message written on one thread is seen by readers on another. It
     * is reset at the beginning of each start call.
     */
    @Volatile var lastError: String? = null
        private set

    /**
     * Lifecycle hooks for the core: every method returns 0, and only status messages are logged.
     */
    private val callback = object : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(code: Long, msg: String): Long {
            Log.i(TAG, "onEmitStatus code=$code msg=$msg")
            return 0
        }
    }

    /** Генерирует случайный base64 deviceId (43 символа). */
    private fun getDeviceId(context: Context): String {
        return try {
            val rng = SecureRandom()
            // 32 random bytes encode to 43 URL-safe base64 characters without padding: 32 × 8 =
            // 256 bits, and 256 / 6 ≈ 42.7, rounded up to 43.
            val bytes = ByteArray(32)
            rng.nextBytes(bytes)
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        } catch (e: Throwable) {
            "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
        }
    }

    /** Копирует geo-файлы из assets/ в destDir, если их ещё нет. */
    private fun copyGeoAssets(context: Context, destDir: String) {
        val dir = File(destDir)
        if (!dir.exists()) dir.mkdirs()
        for (name in listOf("geoip.dat", "geosite.dat", "geoip-only-cn-private.dat")) {
            val dst = File(dir, name)
            // A file that already exists with nonzero length is kept, so each asset is copied
            // once; a zero-length leftover is written again.
            if (dst.exists() && dst.length() > 0) continue
            try {
                context.assets.open(name).use { ins ->
                    FileOutputStream(dst).use { outs -> ins.copyTo(outs) }
                }
                Log.i(TAG, "asset $name скопирован: ${dst.length()} байт")
            } catch (t: Throwable) {
                Log.w(TAG, "asset $name: ${t.message}")
                // Ошибка копирования только логируется
            }
        }
    }

    /** Инициализация ядра: копирует geo-файлы и вызывает initCoreEnv. */
    fun init(context: Context) {
        try {
            Libv2ray.touch()
            // This one directory receives the geo files and is also passed to initCoreEnv, so both
            // steps depend on the same path.
            val assetsPath = context.filesDir.absolutePath + "/assets"
            copyGeoAssets(context, assetsPath)
            val deviceId = getDeviceId(context)
            Libv2ray.initCoreEnv(assetsPath, deviceId)
            Log.i(TAG, "initCoreEnv OK")
        } catch (t: Throwable) {
            Log.e(TAG, "init failed", t)
            // init never throws, so callers can detect a failure only through lastError.
            lastError = "init: ${t.message}"
        }
    }

    /**
     * Подготавливает JSON для startLoop:
     * - задаёт log/loglevel и пересобирает inbounds
     * - убирает stats
     */
    private fun sanitizeJson(json: String, includeTun: Boolean = true): String {
        return try {
            // The caller's log, stats and inbounds are replaced or removed. All other top-level
            // keys, such as outbounds and routing, pass through unchanged.
            val root = JSONObject(json)

            // 1) log: loglevel "warning"
            root.put("log", JSONObject().apply {
                put("loglevel", "warning")
            })

            // 2) stats убираем
            root.remove("stats")

            // 3) Пересобираем inbounds: только socks 10808 и опционально tun
            val newInbounds = org.json.JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "socks")
                    put("port", 10808)
                    put("listen", "127.0.0.1")
                    put("protocol", "socks")
                    put("settings", JSONObject().apply {
                        put("auth", "noauth")
                        put("udp", true)
                        put("userLevel", 8)
                    })
                    put("sniffing", JSONObject().apply {
                        put("enabled", true)
                        put("destOverride", org.json.JSONArray().apply {
                            put("http"); put("tls"); put("quic")
                        })
                    })
                })
                // start calls this with the default value, so a config sanitized there always gets
                // the tun inbound.
                if (includeTun) {
                    put(JSONObject().apply {
                        put("tag", "tun")
                        put("protocol", "tun")
                        put("settings", JSONObject().apply {
                            put("name", "xray0")
                            put("MTU", 1500)
                            put("userLevel", 8)
                        })
                        put("sniffing", JSONObject().apply {
                            put("enabled", true)
                            put("destOverride", org.json.JSONArray().apply {
                                put("http"); put("tls"); put("quic")
                            })
                        })
                    })
                }
            }
            root.put("inbounds", newInbounds)

            root.toString()
        } catch (t: Throwable) {
            Log.e(TAG, "sanitizeJson FAILED: ${t.message}")
            // If the JSON cannot be parsed, the input is returned as is, so startLoop gets the
            // original config instead of this method failing.
            json
        }
    }

    /**
     * Запускает Xray с JSON-конфигом.
     * @param json Raw Xray JSON конфиг
     * @param tunFd TUN-дескриптор
     * @param skipSanitize если true — не вмешиваем inbounds/log
     */
    fun start(json: String, tunFd: Int, skipSanitize: Boolean = false): Boolean {
        lastError = null
        Log.i(TAG, "=== start() json=${json.length} tunFd=$tunFd ===")
        if (json.isBlank() || json.length < 10) {
            lastError = "пустой JSON"
            return false
        }
        // Only one core runs at a time. An existing one is stopped, and the calling thread blocks
        // for 300 ms before the new loop starts.
        if (isRunning()) {
            stop()
            // Небольшая пауза после остановки предыдущего экземпляра
            try { Thread.sleep(300) } catch (_: InterruptedException) {}
        }
        return try {
            val finalJson = if (skipSanitize) json else sanitizeJson(json)
            val ctrl = Libv2ray.newCoreController(callback)
            ctrl.startLoop(finalJson, tunFd)
            // The new controller is stored only after startLoop returns, so a failed start never
            // stores it.
            controller = ctrl
            Log.i(TAG, "startLoop OK")
            true
        } catch (t: Throwable) {
            lastError = "startLoop: ${t.message}"
            Log.e(TAG, "startLoop FAILED: ${t.message}", t)
            false
        }
    }

    fun stop(): Boolean {
        return try {
            // If stopLoop throws, the old controller is kept and false is returned.
            controller?.stopLoop()
            controller = null
            true
        } catch (_: Throwable) { false }
    }

    /**
     * Any exception from the core counts as not running.
     */
    fun isRunning(): Boolean = try { controller?.isRunning == true } catch (_: Throwable) { false }

    fun version(): String = try { Libv2ray.checkVersionX() } catch (_: Throwable) { "unknown" }

    /** Измеряет задержку для конфига rawJson. Возвращает ms или -1. */
    suspend fun measurePing(rawJson: String, url: String = "https://www.youtube.com/generate_204"): Int {
        return withContext(Dispatchers.IO) {
            try {
                AppLog.i(TAG, "measurePing: calling measureOutboundDelay (json=${rawJson.length}, url=$url)")
                val ms = Libv2ray.measureOutboundDelay(rawJson, url)
                AppLog.i(TAG, "measurePing: result = $ms")
                // Zero and negative results both map to -1, so a result of 0 becomes -1 while 85
                // stays 85; callers only need to check for -1.
                if (ms > 0) ms.toInt() else -1
            } catch (t: Throwable) {
                AppLog.e(TAG, "measurePing FAILED: ${t.javaClass.simpleName}: ${t.message}", t)
                -1
            }
        }
    }
}
