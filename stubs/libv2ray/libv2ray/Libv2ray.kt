// Stand-in for the Xray core binding (libv2ray): no registry serves it. See README, "Stand-ins".
// It routes no packets; it parses configs, relays the socks inbound straight out and times TCP connects.
package libv2ray

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

object Libv2ray {

    private const val CONNECT_TIMEOUT_MS = 5_000
    private val PROXY_PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks")

    /** The binding's class-loading hook: loading this object is all it asks. */
    fun touch() = Unit

    /** Checks the environment the core would load: its geo-file folder and device key. */
    fun initCoreEnv(assetsPath: String, deviceId: String) {
        require(File(assetsPath).isDirectory) { "no assets directory: $assetsPath" }
        require(deviceId.isNotBlank()) { "empty device id" }
    }

    fun newCoreController(callback: CoreCallbackHandler): CoreController = CoreController(callback)

    fun checkVersionX(): String = "Lib v2ray stand-in, Xray-core not linked"

    /** Milliseconds of a TCP connect to the config's first proxy outbound; throws when it cannot connect. */
    fun measureOutboundDelay(config: String, url: String): Long {
        val (host, port) = proxyServer(parseConfig(config))
        val started = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
        // A connect on loopback can take under a millisecond; round up so a success never reads as 0.
        return (System.nanoTime() - started + 999_999) / 1_000_000
    }

    internal fun parseConfig(config: String): JSONObject {
        val root = JSONObject(config)
        val outbounds = root.optJSONArray("outbounds")
        require(outbounds != null && outbounds.length() > 0) { "config has no outbounds" }
        return root
    }

    /** vnext[0] for vless/vmess, servers[0] for trojan/shadowsocks, of the first proxy outbound. */
    private fun proxyServer(root: JSONObject): Pair<String, Int> {
        val outbounds = root.getJSONArray("outbounds")
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            if (ob.optString("protocol") !in PROXY_PROTOCOLS) continue
            val settings = ob.optJSONObject("settings") ?: JSONObject()
            val list: JSONArray? = settings.optJSONArray("vnext") ?: settings.optJSONArray("servers")
            val server = list?.optJSONObject(0) ?: continue
            return server.getString("address") to server.getInt("port")
        }
        throw IllegalArgumentException("config has no proxy outbound")
    }
}
