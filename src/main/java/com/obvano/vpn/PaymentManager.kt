/*
 * Talks to an HTTP helper server to register the device, create a payment and check the
 * subscription, sending requests through a local SOCKS5 proxy whenever XrayManager reports it
 * running. Each network call runs on the IO dispatcher, sends the device id, parses a JSON reply
 * and turns any failure into false or null. register and checkStatus publish the parsed status to
 * statusFlow and mirror it into the "payment" preferences, which the quick getters read back
 * without the network. startPayment chains createPayment with a browser intent.
 */
package com.obvano.vpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * A singleton, so statusFlow and its cached value are shared by every caller in the process.
 */
object PaymentManager {

    /**
     * Base URL used only when obvano_prefs holds no helper_url.
     */
    private const val HELPER = "http://203.0.113.10:8447"
    private const val PREFS = "payment"
    /**
     * Local port where the Xray SOCKS5 inbound is expected to listen.
     */
    private const val XRAY_SOCKS_PORT = 10808
    private val JSON = "application/json".toMediaType()

    // Локальное состояние (кешируем между проверками)
    private val _statusFlow = MutableStateFlow<PaymentStatus?>(null)
    /**
     * Null means either not active or not yet checked in this process; it starts null on every
     * launch.
     */
    val statusFlow: StateFlow<PaymentStatus?> = _statusFlow.asStateFlow()

    // ── HTTP клиент: через Xray SOCKS5 если запущен, иначе direct ───────

    private fun buildClient(): OkHttpClient {
        // A new client is built per request so the proxy choice follows the Xray state at the
        // moment of the call.
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)

        if (XrayManager.isRunning()) {
            AppLog.i("PaymentManager", "Xray работает → SOCKS 127.0.0.1:$XRAY_SOCKS_PORT")
            builder.proxy(
                Proxy(
                    Proxy.Type.SOCKS,
                    InetSocketAddress("127.0.0.1", XRAY_SOCKS_PORT)
                )
            )
        } else {
            AppLog.i("PaymentManager", "Xray не запущен → напрямую")
        }

        return builder.build()
    }

    // ── Регистрация ─────────────────────────────────────────────────────

    /**
     * Регистрирует устройство на сервере.
     * Возвращает true если регистрация успешна.
     */
    suspend fun register(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdManager.getDeviceId(ctx)
            val body = JSONObject().put("device_id", deviceId).toString()
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("${helperUrl(ctx)}/api/register")
                .post(body)
                .build()
            // execute blocks until the reply arrives, which is why the whole body runs on
            // Dispatchers.IO; use closes the response.
            buildClient().newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                AppLog.d("PaymentManager", "register HTTP ${resp.code}: $text")
                // A non-2xx reply returns false before any parsing or state change.
                if (!resp.isSuccessful) return@withContext false
                // A body that is not JSON throws here and ends in the catch, returning false.
                val json = JSONObject(text)
                // optBoolean gives false when "active" is absent, so a reply without it counts as
                // inactive.
                if (json.optBoolean("active")) {
                    // Missing fields fall back to an empty expiry string and 0 days.
                    val status = PaymentStatus(
                        active = true,
                        expiresAt = json.optString("expires_at", ""),
                        daysLeft = json.optInt("days_left", 0)
                    )
                    _statusFlow.value = status
                    // apply writes asynchronously; the flow value is already updated before the
                    // write lands.
                    prefs(ctx).edit()
                        .putBoolean("active", true)
                        .putString("expires_at", status.expiresAt)
                        .putInt("days_left", status.daysLeft)
                        .apply()
                } else {
                    _statusFlow.value = null
                    // Only the active flag is cleared, so expires_at and days_left keep values
                    // from an earlier active reply.
                    prefs(ctx).edit().putBoolean("active", false).apply()
                }
                // True means the server answered with valid JSON, not that the subscription is
                // active.
                true
            }
        } catch (e: Exception) {
            AppLog.e("PaymentManager", "register: ${e.message}")
            false
        }
    }

    // ── Создание платежа ────────────────────────────────────────────────

    /**
     * Создаёт платёж и возвращает URL страницы оплаты.
     */
    suspend fun createPayment(ctx: Context): String? = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdManager.getDeviceId(ctx)
            val body = JSONObject().put("device_id", deviceId).toString()
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("${helperUrl(ctx)}/api/create_payment")
                .post(body)
                .build()
            buildClient().newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                AppLog.d("PaymentManager", "createPayment HTTP ${resp.code}: $text")
                if (!resp.isSuccessful) return@withContext null
                // A missing pay_url comes back as "" from optString and is mapped to null, so
                // callers see one failure value.
                JSONObject(text).optString("pay_url").takeIf { it.isNotEmpty() }
            }
        } catch (e: Exception) {
            AppLog.e("PaymentManager", "createPayment: ${e.message}")
            null
        }
    }

    // ── Проверка статуса ────────────────────────────────────────────────

    /**
     * Проверяет актуальный статус подписки.
     */
    suspend fun checkStatus(ctx: Context): PaymentStatus? = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdManager.getDeviceId(ctx)
            val req = Request.Builder()
                .url("${helperUrl(ctx)}/api/status?device_id=$deviceId")
                .get()
                .build()
            buildClient().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // An absent body gives null here instead of being parsed as an empty string.
                val text = resp.body?.string() ?: return@withContext null
                val json = JSONObject(text)
                // The result mirrors statusFlow, but a null from a failure leaves the flow and
                // preferences untouched.
                return@withContext if (json.optBoolean("active")) {
                    val status = PaymentStatus(
                        active = true,
                        expiresAt = json.optString("expires_at", ""),
                        daysLeft = json.optInt("days_left", 0)
                    )
                    _statusFlow.value = status
                    prefs(ctx).edit()
                        .putBoolean("active", true)
                        .putString("expires_at", status.expiresAt)
                        .putInt("days_left", status.daysLeft)
                        .apply()
                    status
                } else {
                    _statusFlow.value = null
                    prefs(ctx).edit().putBoolean("active", false).apply()
                    null
                }
            }
        } catch (e: Exception) {
            AppLog.e("PaymentManager", "checkStatus: ${e.message}")
            null
        }
    }

    /**
     * Создаёт платёж и открывает страницу оплаты в браузере.
     * Если платёж не создан или страницу нечем открыть — сообщает пользователю.
     */
    suspend fun startPayment(ctx: Context) {
        val url = createPayment(ctx)
        // Short-circuits: the intent is launched only for a non-null URL.
        val opened = url != null && try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            AppLog.e("PaymentManager", "startPayment: ${e.message}")
            false
        }
        // Toast needs a thread with a Looper, so callers should invoke startPayment from the main
        // dispatcher.
        if (!opened) Toast.makeText(ctx, "Не удалось открыть оплату. Попробуйте позже.", Toast.LENGTH_LONG).show()
    }

    // ── Быстрые хелперы ─────────────────────────────────────────────────

    fun isActivated(ctx: Context): Boolean =
        prefs(ctx).getBoolean("active", false)

    /**
     * Returns the count saved by the last active reply, not recomputed from the expiry.
     */
    fun getDaysLeft(ctx: Context): Int =
        prefs(ctx).getInt("days_left", 0)

    /**
     * Null if no active reply has ever been stored.
     */
    fun getExpiresAt(ctx: Context): String? =
        prefs(ctx).getString("expires_at", null)

    /** Адрес helper-сервера: настройка helper_url в obvano_prefs, иначе [default]. */
    internal fun helperUrl(ctx: Context, default: String = HELPER): String =
        ctx.getSharedPreferences("obvano_prefs", Context.MODE_PRIVATE).getString("helper_url", null) ?: default

    /**
     * The "payment" file is separate from obvano_prefs, which holds only the URL override.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
