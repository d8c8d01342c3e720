/*
 * Checks the chain built by ProtectedDns.create: the Wi-Fi DHCP server, then the static server,
 * then DoH, with an empty list when none of them answers.
 */
package unified.vpn.sdk

import android.net.wifi.SupplicantState
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProtectedDnsTest {

    private val plain = listOf(InetAddress.getByName("10.1.2.3"))
    private val overHttps = listOf(InetAddress.getByName("10.4.5.6"))
    private val responder = DnsResponder(mapOf("a.test" to plain))
    private val doh = dohServer(mapOf("b.test" to overHttps))

    @After
    fun stop() {
        responder.close()
        doh.shutdown()
    }

    // Nothing listens on 127.0.0.2, so a static server there never answers.
    private fun lookup(name: String, staticServer: String) = ProtectedDns.create(
        RuntimeEnvironment.getApplication(),
        VpnRouter.EMPTY,
        listOf(InetAddress.getByName(staticServer)),
        listOf(doh.url("/dns-query").toString())
    ).lookup(name)

    @Test
    fun wifiServerAnswersElseStaticServer() {
        setWifiDns(SupplicantState.COMPLETED, RoutedProtectedDnsTest.LOCALHOST)
        assertEquals(plain, lookup("a.test", "127.0.0.2"))

        setWifiDns(SupplicantState.COMPLETED, 0)
        assertEquals(plain, lookup("a.test", "127.0.0.1"))
    }

    @Test
    fun dohAnswersWhatPlainDnsLacksAndNothingGivesEmptyList() {
        setWifiDns(SupplicantState.COMPLETED, RoutedProtectedDnsTest.LOCALHOST)
        assertEquals(overHttps, lookup("b.test", "127.0.0.1"))
        // No source knows c.test, so the result is an empty list rather than an exception.
        assertEquals(emptyList<InetAddress>(), lookup("c.test", "127.0.0.1"))
    }
}
