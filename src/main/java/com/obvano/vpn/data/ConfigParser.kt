package com.obvano.vpn.data

import com.obvano.vpn.data.models.ServerConfig
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object ConfigParser {

    // ── JSON-массив ──────────────────────────────────────────────────────────

    fun parseJsonArray(json: String): List<ServerConfig> {
        // Whatever was collected before a failure is returned. Invalid JSON gives an empty list,
        // and an element that is not an object makes getJSONObject throw, which ends the loop but
        // keeps the servers already added.
        val result = mutableListOf<ServerConfig>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                parseJsonObject(obj)?.let { result.add(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun parseJsonObject(obj: JSONObject): ServerConfig? {
        return try {
            // Reality and xhttp fields sit in nested objects. When an object is absent, the elvis
            // defaults below supply the same values the inner optString would.
            val realityObj = obj.optJSONObject("realitySettings")
            val xhttpObj   = obj.optJSONObject("xhttpSettings")

            // Defaults differ from the vless path: here security falls back to "reality" and
            // network to an empty string, while links fall back to "none" and "tcp".
            ServerConfig(
                remarks     = obj.optString("remarks", "Server"),
                id          = obj.optString("id", ""),
                address     = obj.optString("address", ""),
                port        = obj.optInt("port", 443),
                protocol    = obj.optString("protocol", "vless"),
                network     = obj.optString("network", ""),
                security    = obj.optString("security", "reality"),
                sni         = realityObj?.optString("serverName", "") ?: "",
                publicKey   = realityObj?.optString("publicKey", "") ?: "",
                shortId     = realityObj?.optString("shortId", "") ?: "",
                fingerprint = realityObj?.optString("fingerprint", "chrome") ?: "chrome",
                path        = xhttpObj?.optString("path", "/") ?: "/",
                mode        = xhttpObj?.optString("mode", "auto") ?: "auto",
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // ── Универсальный парсер: пробует JSON, затем vless:// ───────────────────

    fun parseSubscription(text: String): List<ServerConfig> {
        val trimmed = text.trim()
        // Сначала JSON-массив
        if (trimmed.startsWith("[")) {
            val fromJson = parseJsonArray(trimmed)
            if (fromJson.isNotEmpty()) return fromJson
        }
        // Затем vless:// ссылки (по одной на строку)
        return parseVlessLinks(trimmed)
    }

    // ── vless:// парсер ───────────────────────────────────────────────────────

    fun parseVlessLink(link: String): ServerConfig? {
        return try {
            if (!link.startsWith("vless://")) return null

            val withoutScheme = link.removePrefix("vless://")
            val hashIdx = withoutScheme.indexOf('#')
            val mainPart = if (hashIdx >= 0) withoutScheme.substring(0, hashIdx) else withoutScheme
            val remarks  = if (hashIdx >= 0)
                URLDecoder.decode(withoutScheme.substring(hashIdx + 1), "UTF-8")
            else "Server"

            val qIdx    = mainPart.indexOf('?')
            val hostPart = if (qIdx >= 0) mainPart.substring(0, qIdx) else mainPart
            val queryPart = if (qIdx >= 0) mainPart.substring(qIdx + 1) else ""

            val atIdx   = hostPart.indexOf('@')
            // Without '@' the id is empty and the whole part is treated as host:port.
            val uuid    = if (atIdx >= 0) hostPart.substring(0, atIdx) else ""
            val hostPort = if (atIdx >= 0) hostPart.substring(atIdx + 1) else hostPart

            // lastIndexOf keeps colons inside a bracketed host: "[::1]:8443" gives address "[::1]"
            // and port 8443. A missing or non-numeric port becomes 443.
            val colonIdx = hostPort.lastIndexOf(':')
            val address  = if (colonIdx >= 0) hostPort.substring(0, colonIdx) else hostPort
            val port     = if (colonIdx >= 0) hostPort.substring(colonIdx + 1).toIntOrNull() ?: 443 else 443

            // An empty query yields a single "" key, which is harmless. Duplicate keys keep the
            // last value, and limit = 2 keeps any '=' inside a value. A malformed % escape makes
            // decode throw, which drops the whole link.
            val params = queryPart.split(*charArrayOf('&')).associate { part ->
                val kv = part.split(*charArrayOf('='), limit = 2)
                if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8")
                else kv[0] to ""
            }

            ServerConfig(
                remarks     = remarks,
                id          = uuid,
                address     = address,
                port        = port,
                protocol    = "vless",
                network     = params["type"] ?: "tcp",
                security    = params["security"] ?: "none",
                sni         = params["sni"] ?: "",
                publicKey   = params["pbk"] ?: "",
                shortId     = params["sid"] ?: "",
                fingerprint = params["fp"] ?: "chrome",
                path        = params["path"] ?: "/",
                mode        = params["mode"] ?: "auto",
            )
        } catch (e: Exception) {
            // Returning null lets parseVlessLinks skip just this link through mapNotNull.
            e.printStackTrace()
            null
        }
    }

    private fun parseVlessLinks(text: String): List<ServerConfig> =
        text.lines()
            .map { it.trim() }
            .filter { it.startsWith("vless://") }
            .mapNotNull { parseVlessLink(it) }
}
