// Stand-in for the device's TUN interface (see README, "Stand-ins"): a Robolectric shadow of
// VpnService.Builder, registered in robolectric.properties for the tests and the start. Under
// Robolectric the builder's string calls end in InetAddress.parseNumericAddress (Android-only) and no
// TUN device exists; this shadow takes those calls and hands out a real file descriptor.
package com.obvano.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    @RealObject lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        checkPrefix(address, prefixLength)
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        numeric(address)
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        checkPrefix(address, prefixLength)
        return builder
    }

    /** As on a device: a package that is not installed is refused with NameNotFoundException. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder
    }

    /** The TUN device: a file in the app's cache, opened read-write, stands for its descriptor. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val tun = File(RuntimeEnvironment.getApplication().cacheDir, "tun0")
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
    }

    private fun checkPrefix(address: String, prefixLength: Int) {
        require(prefixLength in 0..numeric(address).address.size * 8) { "Bad prefix length $prefixLength" }
    }

    private fun numeric(address: String): InetAddress {
        require(address.isNotEmpty() && (address.contains(':') || address.all { it.isDigit() || it == '.' })) {
            "Not a numeric address: $address"
        }
        return InetAddress.getByName(address)
    }
}
