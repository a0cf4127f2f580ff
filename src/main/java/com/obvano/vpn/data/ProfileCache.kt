/*
 * Persists downloaded server profiles as a single JSON array and reads them back. save writes each
 * profile's metadata, raw config and server list (through serversToJson) and replaces the file as
 * a whole. load rebuilds profiles, using serversFromJson for their servers, and drops entries
 * without a usable rawJson. clear deletes the file. All three log errors instead of throwing, so
 * load returns an empty list on any failure.
 */
package com.obvano.vpn.data

import android.content.Context
import android.util.Log
import com.obvano.vpn.data.models.ServerConfig
import com.obvano.vpn.data.models.ServerProfile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Простой JSON-кэш скачанных профилей серверов.
 * Файл: filesDir/profiles_cache.json.
 */
object ProfileCache {

    private const val TAG = "ProfileCache"
    private const val FILE_NAME = "profiles_cache.json"

    /**
     * The path is rebuilt from the context on every call; nothing is held between calls.
     */
    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    fun save(context: Context, profiles: List<ServerProfile>) {
        try {
            val arr = JSONArray()
            profiles.forEach { p ->
                arr.put(JSONObject().apply {
                    put("remarks",  p.remarks)
                    put("flag",     p.flag)
                    put("label",    p.label)
                    put("rawJson",  p.rawJson)
                    put("servers",  serversToJson(p.servers))
                })
            }
            // writeText replaces the previous contents entirely, so the cache always mirrors the
            // last list saved and is never merged.
            file(context).writeText(arr.toString())
            Log.i(TAG, "Сохранено профилей: ${profiles.size}, размер файла: ${file(context).length()}")
        } catch (t: Throwable) {
            Log.e(TAG, "Ошибка сохранения кэша", t)
        }
    }

    fun load(context: Context): List<ServerProfile> {
        val f = file(context)
        // A missing file gives an empty list without an error log.
        if (!f.exists()) {
            Log.d(TAG, "Кэш не найден")
            return emptyList()
        }
        return try {
            // The file is parsed in one piece. Any corruption lands in the catch below, which
            // discards every cached profile, not just the damaged one.
            val arr = JSONArray(f.readText())
            val out = mutableListOf<ServerProfile>()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped rather than failing the load.
                val obj = arr.optJSONObject(i) ?: continue
                // optString turns a JSON null into the text "null", which is why the check below
                // rejects that literal as well as blank text.
                val rawJson = obj.optString("rawJson", "")
                // Пропускаем профили без конфига
                if (rawJson.isBlank() || rawJson == "null") continue
                out += ServerProfile(
                    remarks     = obj.optString("remarks", ""),
                    flag        = obj.optString("flag", ""),
                    label       = obj.optString("label", ""),
                    servers     = serversFromJson(obj.optJSONArray("servers")),
                    rawJson     = rawJson,
                )
            }
            Log.i(TAG, "Загружено профилей из кэша: ${out.size}")
            out
        } catch (t: Throwable) {
            Log.e(TAG, "Ошибка чтения кэша", t)
            emptyList()
        }
    }

    fun clear(context: Context) {
        // The result of delete is ignored, so a file that could not be removed still logs as
        // cleared.
        try { file(context).delete(); Log.i(TAG, "Кэш очищен") }
        catch (t: Throwable) { Log.e(TAG, "Ошибка очистки кэша", t) }
    }

    // ── internal helpers ────────────────────────────────────────────────

    internal fun serversToJson(servers: List<ServerConfig>): JSONArray {
        // Keys are flat and must match serversFromJson for a round trip.
        // ConfigParser.parseJsonArray expects sni, publicKey and similar fields inside
        // realitySettings, so it would not recover them from this form.
        val arr = JSONArray()
        servers.forEach { s ->
            arr.put(JSONObject().apply {
                put("remarks",     s.remarks)
                put("id",          s.id)
                put("address",     s.address)
                put("port",        s.port)
                put("protocol",    s.protocol)
                put("network",     s.network)
                put("security",    s.security)
                put("sni",         s.sni)
                put("publicKey",   s.publicKey)
                put("shortId",     s.shortId)
                put("fingerprint", s.fingerprint)
                put("path",        s.path)
                put("mode",        s.mode)
            })
        }
        return arr
    }

    private fun serversFromJson(arr: JSONArray?): List<ServerConfig> {
        // The defaults below follow the vless path, with network "tcp" and security "none", rather
        // than the JSON-object parser's defaults.
        if (arr == null) return emptyList()
        val out = mutableListOf<ServerConfig>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so one bad element does not lose the rest.
            val o = arr.optJSONObject(i) ?: continue
            out += ServerConfig(
                remarks     = o.optString("remarks", ""),
                id          = o.optString("id", ""),
                address     = o.optString("address", ""),
                port        = o.optInt("port", 443),
                protocol    = o.optString("protocol", "vless"),
                network     = o.optString("network", "tcp"),
                security    = o.optString("security", "none"),
                sni         = o.optString("sni", ""),
                publicKey   = o.optString("publicKey", ""),
                shortId     = o.optString("shortId", ""),
                fingerprint = o.optString("fingerprint", "chrome"),
                path        = o.optString("path", "/"),
                mode        = o.optString("mode", "auto"),
            )
        }
        return out
    }
}
