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
class RoutedProtectedDnsTest {

    private val addresses = listOf(InetAddress.getByName("10.1.2.3"), InetAddress.getByName("fd00::3"))
    private val responder = DnsResponder(mapOf("a.test" to addresses))
    private val router = RecordingRouter()
    /**
     * Sources are asked in list order: the Wi-Fi DHCP servers first, then the static one.
     */
    private val dns = RoutedProtectedDns(
        listOf(
            SystemDnsServerSource(RuntimeEnvironment.getApplication()),
            StaticDnsServerSource(listOf(InetAddress.getByName("127.0.0.1")))
        ),
        router
    )

    @After
    fun stop() = responder.close()

    @Test
    fun wifiServerAnswersAAndAaaaOverBypassedSocket() {
        setWifiDns(SupplicantState.COMPLETED, LOCALHOST)
        val found = dns.lookup("a.test")
        assertEquals(addresses, found)
        assertEquals(listOf("a.test", "a.test"), found.map { it.hostName })
        // One socket carries both record types, bypassed while still open.
        assertEquals(listOf(true), router.handed)
    }

    @Test
    fun serverWithoutAnswerMovesLookupToNext() {
        // Nothing listens on 127.0.0.2, so the Wi-Fi server is refused and the static one asked.
        setWifiDns(SupplicantState.COMPLETED, 0x0200007F)
        assertEquals(addresses, dns.lookup("a.test"))
        // Two sockets, one per server asked, each bypassed while open.
        assertEquals(listOf(true, true), router.handed)
    }

    @Test
    fun unknownNameGivesEmptyList() {
        setWifiDns(SupplicantState.COMPLETED, LOCALHOST)
        // The responder's empty answer gives an empty list, not an exception.
        assertEquals(emptyList<InetAddress>(), dns.lookup("unknown.test"))
    }

    companion object {
        const val LOCALHOST = 0x0100007F
    }
}
