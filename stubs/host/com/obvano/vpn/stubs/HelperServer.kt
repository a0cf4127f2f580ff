// Stand-in for the helper server and the subscription server (see README, "Stand-ins"): JDK
// com.sun.net.httpserver on 127.0.0.1, on the test and start class path only. Payment is billing: every
// device is unpaid; only a test's own call to markPaid changes that (no HTTP route, file or setting does).
package com.obvano.vpn.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class HelperServer(private var versionCode: Long, private var versionName: String) : AutoCloseable {

    private class Device(val registeredAt: Long) {
        var paidUntil = 0L
        var promoUsed: String? = null
        var referrals = 0
        var bonusDays = 0
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private var apk: ByteArray? = null
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String = "http://127.0.0.1:${http.address.port}"
    val subscriptionUrl: String = "$url/sub"

    init {
        route("/api/register") { _, body -> status(register(body.optString("device_id"))) }
        route("/api/status") { ex, _ -> status(devices[query(ex)["device_id"]]) }
        route("/api/create_payment") { _, body ->
            val id = body.optString("device_id")
            if (devices[id] == null) 404 to JSONObject().put("error", "device_not_found")
            else 200 to JSONObject().put("pay_url", "$url/pay?device_id=$id")
        }
        http.createContext("/pay") { ex ->
            send(ex, 200, "text/html; charset=utf-8",
                "<html><body>Оплата — заглушка платёжной страницы. Устройство ${query(ex)["device_id"]} не оплачено.</body></html>".toByteArray())
        }
        route("/api/referral/stats") { ex, _ ->
            val id = query(ex)["device_id"] ?: return@route 400 to JSONObject().put("error", "invalid_params")
            // a device not registered yet (first launch, register still running) is a new one
            val d = devices[id] ?: Device(System.currentTimeMillis())
            200 to JSONObject()
                .put("referral_count", d.referrals)
                .put("bonus_days_total", d.bonusDays)
                .put("can_apply_promo", d.promoUsed == null && !tooOld(d))
        }
        route("/api/referral/apply") { _, body -> applyPromo(body.optString("device_id"), body.optString("promo")) }
        http.createContext("/sub") { ex ->
            val profiles = File(PROFILES).readText().replace("HELPER_PORT", http.address.port.toString())
            send(ex, 200, "application/json", profiles.toByteArray())
        }
        route("/api/version") { _, _ ->
            200 to JSONObject().put("version_code", versionCode).put("version_name", versionName).put("apk_url", "$url/update.apk")
        }
        http.createContext("/update.apk") { ex ->
            val bytes = apk
            if (bytes == null) send(ex, 404, "text/plain", "no update".toByteArray())
            else send(ex, 200, "application/vnd.android.package-archive", bytes)
        }
        http.start()
    }

    /** Test-only: the device has paid for [days] days from now (0 ends its subscription). */
    fun markPaid(deviceId: String, days: Int) {
        register(deviceId)!!.paidUntil = System.currentTimeMillis() + days * DAY
    }

    /** The version that /api/version answers, and the APK that /update.apk serves. */
    fun offerVersion(code: Long, name: String, bytes: ByteArray) {
        versionCode = code
        versionName = name
        apk = bytes
    }

    /** Points the app at this server: helper_url and subscription_url in obvano_prefs. */
    fun pointAppAt(context: Context) {
        context.getSharedPreferences("obvano_prefs", Context.MODE_PRIVATE).edit()
            .putString("helper_url", url)
            .putString("subscription_url", subscriptionUrl)
            .commit()
    }

    override fun close() = http.stop(0)

    private fun applyPromo(deviceId: String, promo: String): Pair<Int, JSONObject> {
        val friend = devices[deviceId]
        val error = when {
            friend == null || promo.isEmpty() || !promo.all { it.isDigit() } -> "invalid_params"
            promo == deviceId -> "self_referral"
            devices[promo] == null -> "referrer_not_found"
            friend.promoUsed != null -> "promo_already_used"
            tooOld(friend) -> "user_too_old"
            else -> null
        }
        if (error != null) return 400 to JSONObject().put("ok", false).put("error", error)
        friend!!.promoUsed = promo
        friend.bonusDays += FRIEND_BONUS
        devices[promo]!!.apply { referrals++; bonusDays += REFERRER_BONUS }
        return 200 to JSONObject().put("ok", true).put("bonus_days", FRIEND_BONUS)
    }

    private fun register(id: String): Device? =
        if (id.isBlank()) null else devices.getOrPut(id) { Device(System.currentTimeMillis()) }

    private fun tooOld(d: Device) = System.currentTimeMillis() - d.registeredAt > PROMO_WINDOW_DAYS * DAY

    /** Bonus days never make a subscription active: only payment does. */
    private fun status(d: Device?): Pair<Int, JSONObject> {
        if (d == null) return 400 to JSONObject().put("error", "invalid_params")
        val left = d.paidUntil - System.currentTimeMillis()
        if (left <= 0) return 200 to JSONObject().put("active", false)
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return 200 to JSONObject()
            .put("active", true)
            .put("expires_at", iso.format(Date(d.paidUntil)))
            .put("days_left", ((left + DAY - 1) / DAY).toInt())
    }

    private fun route(path: String, handle: (HttpExchange, JSONObject) -> Pair<Int, JSONObject>) {
        http.createContext(path) { ex ->
            val (code, json) = try {
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                handle(ex, if (text.isBlank()) JSONObject() else JSONObject(text))
            } catch (e: Exception) {
                400 to JSONObject().put("error", "invalid_params")
            }
            send(ex, code, "application/json", json.toString().toByteArray())
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PROFILES = "stubs/host/profiles.json"
        private const val DAY = 24 * 60 * 60 * 1000L
        private const val PROMO_WINDOW_DAYS = 7
        private const val FRIEND_BONUS = 3
        private const val REFERRER_BONUS = 5
    }
}
