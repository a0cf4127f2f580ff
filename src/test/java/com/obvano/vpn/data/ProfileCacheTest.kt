/*
 * Checks a round trip through ProfileCache. After save, load is expected to return only the
 * profile that has servers and a config, and after clear it returns an empty list.
 */
package com.obvano.vpn.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.obvano.vpn.data.models.ServerConfig
import com.obvano.vpn.data.models.ServerProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileCacheTest {

    @Test fun saveLoadAndClear() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val server = ServerConfig("proxy", "uuid-1", "de.example", 8443, "vless", "xhttp", "reality",
            "sni.example", "pk", "ab", "firefox", "/p", "packet-up")
        val kept = ServerProfile("🇩🇪 DE", "🇩🇪", "DE", listOf(server), """{"outbounds": []}""")
        // This profile has no servers and an empty config string, and the first assertEquals
        // expects load to leave it out.
        val noConfig = ServerProfile("🇫🇮 FI", "🇫🇮", "FI", emptyList(), "")

        ProfileCache.save(context, listOf(kept, noConfig))
        assertEquals(listOf(kept), ProfileCache.load(context))

        ProfileCache.clear(context)
        assertEquals(emptyList<ServerProfile>(), ProfileCache.load(context))
    }
}
