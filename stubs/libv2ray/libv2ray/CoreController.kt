// Stand-in for the Xray core binding (libv2ray): no registry serves it. See README, "Stand-ins".
package libv2ray

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Runs a config: its `socks` inbound becomes a SOCKS5 CONNECT relay that connects straight to the
 * requested address (no proxy outbound, no TUN routing).
 */
class CoreController internal constructor(private val callback: CoreCallbackHandler) {

    @Volatile var isRunning: Boolean = false
        private set

    private var server: ServerSocket? = null
    private val sockets: MutableSet<Socket> = Collections.synchronizedSet(mutableSetOf())

    fun startLoop(config: String, tunFd: Int) {
        check(!isRunning) { "core already running" }
        val root = Libv2ray.parseConfig(config)
        val inbounds = root.optJSONArray("inbounds")
        // Only the first inbound whose protocol is socks is served, and its own settings, such as
        // password auth or udp, are ignored. Xray, by contrast, runs every inbound in the config
        // and can require a password on a socks inbound.
        val socks = (0 until (inbounds?.length() ?: 0)).map { inbounds!!.getJSONObject(it) }
            .firstOrNull { it.optString("protocol") == "socks" }
        if (socks != null) {
            val listen = InetAddress.getByName(socks.optString("listen", "127.0.0.1"))
            val ss = ServerSocket()
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(listen, socks.getInt("port")))
            server = ss
            thread(name = "socks-inbound", isDaemon = true) { acceptLoop(ss) }
        }
        isRunning = true
        callback.startup()
        callback.onEmitStatus(0, "running, tun fd $tunFd")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        server?.close()
        server = null
        synchronized(sockets) { sockets.toList() }.forEach { runCatching { it.close() } }
        callback.shutdown()
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val client = try { ss.accept() } catch (_: Exception) { return }
            sockets += client
            thread(name = "socks-conn", isDaemon = true) {
                try { relay(client) } catch (_: Exception) { } finally { close(client) }
            }
        }
    }

    private fun relay(client: Socket) {
        val ins = client.getInputStream()
        val out = client.getOutputStream()
        // greeting: VER NMETHODS METHODS; only "no authentication" (0) is offered back
        require(ins.read() == 5) { "not SOCKS5" }
        val methods = ByteArray(ins.read()).also { readFully(ins, it) }
        if (0 !in methods) { out.write(byteArrayOf(5, 0xFF.toByte())); return }
        out.write(byteArrayOf(5, 0))
        // request: VER CMD RSV ATYP DST.ADDR DST.PORT
        val head = ByteArray(4).also { readFully(ins, it) }
        val host = when (head[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { readFully(ins, it) }).hostAddress
            3 -> String(ByteArray(ins.read()).also { readFully(ins, it) }, Charsets.US_ASCII)
            4 -> InetAddress.getByAddress(ByteArray(16).also { readFully(ins, it) }).hostAddress
            else -> { reply(out, 8); return }
        }
        val port = (ins.read() shl 8) or ins.read()
        // Only CONNECT is relayed; any other command gets reply 7. Xray's socks inbound can also
        // carry UDP ASSOCIATE when udp is enabled.
        if (head[1].toInt() != 1) { reply(out, 7); return }
        val target = Socket()
        try {
            target.connect(InetSocketAddress(host, port), 10_000)
        } catch (_: Exception) {
            reply(out, 5)
            target.close()
            return
        }
        sockets += target
        reply(out, 0)
        val back = thread(name = "socks-back", isDaemon = true) {
            try { target.getInputStream().copyTo(out) } catch (_: Exception) { } finally { close(client) }
        }
        try { ins.copyTo(target.getOutputStream()) } catch (_: Exception) { } finally { close(target) }
        back.join()
    }

    private fun reply(out: OutputStream, status: Int) {
        out.write(byteArrayOf(5, status.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        out.flush()
    }

    private fun readFully(ins: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = ins.read(buf, off, buf.size - off)
            require(n > 0) { "connection closed" }
            off += n
        }
    }

    private fun close(s: Socket) {
        sockets -= s
        runCatching { s.close() }
    }
}
