/*
 * Talks to a referral HTTP helper. getStats reads the invite count, bonus days and whether a promo
 * can still be applied, and applyPromo binds a promo code to this device. Both calls block on
 * Dispatchers.IO through one shared client, take the device id from DeviceIdManager, and get the
 * base URL from PaymentManager.helperUrl given HELPER. Neither throws to callers: getStats returns
 * null and applyPromo returns a failed Result.
 */
package com.obvano.vpn

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Клиент реферальной системы.
 * POST /api/referral/apply {device_id, promo} — привязать промо-код.
 * GET  /api/referral/stats?device_id=… — статистика / баланс бонусов.
 */
object ReferralManager {

    private const val HELPER = "http://203.0.113.1:8447"
    private val JSON = "application/json".toMediaType()
    /**
     * The client is built on first use and shared by both requests. A connect over 15 s or a read
     * stall over 20 s throws, and the catch blocks turn that into null or a network failure.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /** Статистика реферала (число приглашённых, накопленные бонус-дни). null при ошибке. */
    suspend fun getStats(ctx: Context): ReferralStats? = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdManager.getDeviceId(ctx)
            val req = Request.Builder()
                .url("${PaymentManager.helperUrl(ctx, HELPER)}/api/referral/stats?device_id=$deviceId")
                .get()
                .build()
            // use closes the response on every path, including the early returns.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val json = JSONObject(resp.body?.string() ?: return@withContext null)
                // Absent fields fall back to zero counts and canApplyPromo true, so a body of {}
                // yields ReferralStats(0, 0, true).
                ReferralStats(
                    referralCount = json.optInt("referral_count", 0),
                    bonusDaysTotal = json.optInt("bonus_days_total", 0),
                    canApplyPromo = json.optBoolean("can_apply_promo", true),
                )
            }
        } catch (e: Exception) {
            AppLog.e("ReferralManager", "getStats: ${e.message}")
            null
        }
    }

    /**
     * Привязать промо-код. Возвращает Result<дней бонуса>. При ошибке — Result.failure с понятным сообщением.
     */
    suspend fun applyPromo(ctx: Context, promo: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdManager.getDeviceId(ctx)
            // The code is trimmed before sending, so " ABC " goes out as "ABC".
            val body = JSONObject().put("device_id", deviceId).put("promo", promo.trim()).toString()
                .toRequestBody(JSON)
            val req = Request.Builder().url("${PaymentManager.helperUrl(ctx, HELPER)}/api/referral/apply").post(body).build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                AppLog.i("ReferralManager", "apply HTTP ${resp.code}: $text")
                // An empty or non-JSON body throws here and ends in the "Ошибка сети" failure
                // below, even when the status was an HTTP error.
                val json = JSONObject(text)
                // Success needs both a 2xx status and ok set to true. bonus_days defaults to 10
                // when absent.
                return@withContext if (resp.isSuccessful && json.optBoolean("ok")) {
                    Result.success(json.optInt("bonus_days", 10))
                } else {
                    // Known server codes map to fixed Russian messages. Other codes are shown raw,
                    // and a missing error field shows as unknown.
                    val code = json.optString("error", "unknown")
                    val msg = when (code) {
                        "invalid_params" -> "Неверный промокод"
                        "referrer_not_found" -> "Промокод не найден"
                        "self_referral" -> "Нельзя ввести свой промокод"
                        "promo_already_used" -> "Вы уже вводили промокод"
                        "user_too_old" -> "Промокод можно ввести только в первые 7 дней"
                        else -> "Ошибка: $code"
                    }
                    Result.failure(Exception(msg))
                }
            }
        } catch (e: Exception) {
            AppLog.e("ReferralManager", "applyPromo: ${e.message}")
            Result.failure(Exception("Ошибка сети"))
        }
    }
}
