/*
 * Checks that ConfigParser.parseSubscription turns two inputs into ServerConfig lists and compares
 * every field: a JSON array of server objects, and text with one share link per line.
 */
package com.obvano.vpn.data

import com.obvano.vpn.data.models.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigParserTest {

    @Test fun jsonArrayGivesEveryField() {
        // The nested realitySettings and xhttpSettings are expected to fill the last six
        // ServerConfig fields in this order: serverName, publicKey, shortId, fingerprint, path,
        // mode.
        val json = """[{"remarks": "🇩🇪 DE", "id": "uuid-1", "address": "de.example", "port": 8443, "protocol": "vless",
            "network": "xhttp", "security": "reality",
            "realitySettings": {"serverName": "sni.example", "publicKey": "pk", "shortId": "ab", "fingerprint": "firefox"},
            "xhttpSettings": {"path": "/p", "mode": "packet-up"}}]"""
        val parsed = ConfigParser.parseSubscription(json)
        assertEquals(
            listOf(ServerConfig("🇩🇪 DE", "uuid-1", "de.example", 8443, "vless", "xhttp", "reality",
                "sni.example", "pk", "ab", "firefox", "/p", "packet-up")),
            parsed
        )
        assertEquals("🇩🇪" to "DE", parsed.single().let { it.flag to it.displayName })
    }

    @Test fun vlessLinesKeepEveryQueryParameter() {
        // Percent-encoding must be undone: pbk key%2B1 gives key+1, path %2Fws gives /ws, and the
        // fragment gives the name. The trojan line is expected to be skipped. The last line has no
        // port, type or most other parameters, so it should fall back to port 443, tcp, chrome,
        // path /, mode auto and the name Server.
        val text = """
            vless://uuid-2@nl.example:2053?type=tcp&security=reality&sni=www.example.com&pbk=key%2B1&sid=cd&fp=safari&path=%2Fws&mode=auto#%F0%9F%87%B3%F0%9F%87%B1%20Amsterdam
            trojan://secret@other.example:443#skipped
            vless://uuid-3@fi.example?security=tls
        """.trimIndent()
        assertEquals(
            listOf(
                ServerConfig("🇳🇱 Amsterdam", "uuid-2", "nl.example", 2053, "vless", "tcp", "reality",
                    "www.example.com", "key+1", "cd", "safari", "/ws", "auto"),
                ServerConfig("Server", "uuid-3", "fi.example", 443, "vless", "tcp", "tls",
                    "", "", "", "chrome", "/", "auto"),
            ),
            ConfigParser.parseSubscription(text)
        )
    }
}
