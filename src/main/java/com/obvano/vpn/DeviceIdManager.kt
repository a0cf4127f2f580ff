package com.obvano.vpn

import android.content.Context
import android.provider.Settings

import java.security.MessageDigest

object DeviceIdManager {

    // Соль — при смене меняются все ID
    private const val SALT = "DEVICE_ID_SALT_PLACEHOLDER"

    /**
     * The result depends only on ANDROID_ID and always falls in 9000000000..9999999999, so it
     * always has 10 digits. Every device with a null ANDROID_ID gets the same ID.
     */
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        // Хешируем с солью
        val combined = "$androidId:$SALT"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(combined.toByteArray())

        // Берём первые 8 байт хеша как число
        var num = 0L
        for (i in 0 until 8) {
            // The first 8 bytes are packed big-endian. "and 0xFF" stops negative bytes from
            // sign-extending over the higher bits.
            num = (num shl 8) or (hash[i].toLong() and 0xFF)
        }

        // 10-значное число, начинающееся с 9
        val raw = 9_000_000_000L + (num and Long.MAX_VALUE) % 1_000_000_000L

        // Возвращаем без дефиса
        return raw.toString()
    }

    // Для отображения: первая цифра, дефис, остальные
    fun getFormattedId(context: Context): String {
        val raw = getDeviceId(context)
        // Example: "9123456789" becomes "9-123456789".
        return if (raw.length >= 2) "${raw.substring(0,1)}-${raw.substring(1)}" else raw
    }

}
