/*
 * Turns a subscription body, a JSON array of full Xray configs, into one ServerProfile per object
 * element. For each config it splits the remarks into a flag emoji and a label, keeps the whole
 * element as raw JSON, and maps each proxy outbound through parseProxyOutbound to a ServerConfig.
 * Non-proxy or incomplete outbounds are dropped, but a profile is kept even when it has no
 * servers.
 */
package com.obvano.vpn.data

import android.util.Log

import com.obvano.vpn.data.models.ServerConfig
import com.obvano.vpn.data.models.ServerProfile

import org.json.JSONArray
import org.json.JSONObject

object XraySubscriptionParser {

    private const val TAG = "XrayParser"

    // Протоколы прокси-outbound'ов, остальные пропускаются
    private val PROXY_PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks")

    fun parseProfiles(json: String): List<ServerProfile> {
        val result = mutableListOf<ServerProfile>()
        Log.d(TAG, "parseProfiles() длина json=${json.length}")
        // A parse error stops the loop, but profiles collected before it are still returned; a
        // body that is not a JSON array yields an empty list.
        try {
            val top = JSONArray(json)
            Log.d(TAG, "Верхний массив, элементов=${top.length()}")

            (0 until top.length()).forEach { i ->
                val elem = top.optJSONObject(i) ?: return@forEach

                val rawRemarks = elem.optString("remarks", "")
                val flag = extractFlag(rawRemarks)
                // For remarks "🇩🇪 Berlin", the flag is "🇩🇪" and the label is "Berlin". With no
                // flag the globe is returned, so the label is the trimmed remarks unless they
                // contain that globe.
                val label = rawRemarks.replace(flag, "").trim()

                // Полный оригинальный JSON профиля
                val rawJson = elem.toString()

                // Парсим outbounds
                val outbounds = elem.optJSONArray("outbounds") ?: JSONArray()
                val servers = mutableListOf<ServerConfig>()
                (0 until outbounds.length()).forEach { j ->
                    val ob = outbounds.optJSONObject(j) ?: return@forEach
                    parseProxyOutbound(ob)?.let { servers += it }
                }

                val profile = ServerProfile(
                    rawRemarks,
                    flag,
                    label,
                    servers,
                    rawJson
                )
                result += profile
                Log.d(TAG, "elem[$i] '$rawRemarks' → ${servers.size} серверов, json=${rawJson.length} символов")
            }
            Log.d(TAG, "ИТОГО профилей: ${result.size}")
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка парсинга профилей", e)
        }
        return result
    }

    /**
     * Only the first vnext node (servers for trojan and shadowsocks, whose node holds its own
     * credentials) and its first user are read; any missing or empty level returns null.
     */
    private fun parseProxyOutbound(outbound: JSONObject): ServerConfig? {
        // Any exception is logged and turns into null, so one broken outbound is skipped without
        // losing the rest of the profile.
        return try {
            val protocol = outbound.optString("protocol", "")
            if (protocol !in PROXY_PROTOCOLS) return null  // пропускаем direct/block/dns etc

            val tag = outbound.optString("tag", "")
            val settings = outbound.optJSONObject("settings") ?: return null
            val vnext = settings.optJSONArray("vnext") ?: settings.optJSONArray("servers") ?: return null
            if (vnext.length() == 0) return null
            val vnode = vnext.optJSONObject(0) ?: return null

            val address = vnode.optString("address", "")
            if (address.isBlank()) return null

            // Port falls back to 443 when the node has none.
            val port = vnode.optInt("port", 443)
            // When the node came from servers and has no users array, the node itself becomes the
            // single user, so id is read from it; a vnext node without users returns null.
            val users = vnode.optJSONArray("users") ?: if (settings.optJSONArray("vnext") == null) JSONArray().put(vnode) else return null
            if (users.length() == 0) return null
            val user = users.optJSONObject(0) ?: return null
            val uuid = user.optString("id", "")

            // Missing stream, reality or xhttp blocks become empty objects, so their fields take
            // the defaults: tcp, none, empty reality values, chrome fingerprint, path "/" and mode
            // "auto".
            val stream = outbound.optJSONObject("streamSettings") ?: JSONObject()
            val network = stream.optString("network", "tcp")
            val security = stream.optString("security", "none")

            val reality = stream.optJSONObject("realitySettings") ?: JSONObject()
            val sni = reality.optString("serverName", "")
            val publicKey = reality.optString("publicKey", "")
            val shortId = reality.optString("shortId", "")
            val fingerprint = reality.optString("fingerprint", "chrome")

            val xhttp = stream.optJSONObject("xhttpSettings") ?: JSONObject()
            val xhttpPath = xhttp.optString("path", "/")
            val xhttpMode = xhttp.optString("mode", "auto")

            ServerConfig(
                tag, uuid, address, port, protocol,
                network, security, sni, publicKey, shortId,
                fingerprint, xhttpPath, xhttpMode
            )
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка parseProxyOutbound", e)
            null
        }
    }

    private fun extractFlag(text: String): String {
        // Matches two regional-indicator symbols (U+1F1E6..U+1F1FF); only the first flag is taken.
        val m = Regex("""[\x{1F1E6}-\x{1F1FF}]{2}""").find(text)
        return m?.value ?: "🌐"
    }
}
