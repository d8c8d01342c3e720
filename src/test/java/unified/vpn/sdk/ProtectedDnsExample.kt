package unified.vpn.sdk

import android.net.wifi.SupplicantState
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The caller's part, run only by the README's command: the Wi-Fi DHCP server and the static
 * server are the `dns` property, the DoH endpoint the `doh` property, all on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class ProtectedDnsExample {

    @Test
    fun lookUpNames() {
        val server = InetAddress.getByName(System.getProperty("dns", "127.0.0.1"))
        // DHCP info holds IPv4 addresses as little-endian ints.
        setWifiDns(SupplicantState.COMPLETED, ByteBuffer.wrap(server.address).order(ByteOrder.LITTLE_ENDIAN).int)
        val dns = ProtectedDns.create(
            RuntimeEnvironment.getApplication(),
            VpnRouter.EMPTY,
            listOf(server),
            listOf(System.getProperty("doh", "http://127.0.0.1:8053/dns-query"))
        )
        for (name in System.getProperty("names", "a.test").split(",")) {
            println("$name -> ${dns.lookup(name)}")
        }
    }
}
