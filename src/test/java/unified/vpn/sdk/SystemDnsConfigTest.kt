/*
 * Checks that SystemDnsConfig turns Wi-Fi DHCP DNS ints into addresses, keeping dns1 before dns2,
 * dropping zeros, and giving nothing unless the supplicant is COMPLETED.
 */
package unified.vpn.sdk

import android.net.wifi.SupplicantState
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SystemDnsConfigTest {

    private fun read() = SystemDnsConfig(RuntimeEnvironment.getApplication()).read()

    @Test
    fun readsDhcpServersInOrderAndSkipsUnassigned() {
        // DHCP ints are little-endian: 0x0100A8C0 is 192.168.0.1.
        setWifiDns(SupplicantState.COMPLETED, 0x0100A8C0, 0x0200000A)
        assertEquals(listOf(InetAddress.getByName("192.168.0.1"), InetAddress.getByName("10.0.0.2")), read())

        // A zero dns1 is skipped, leaving only dns2.
        setWifiDns(SupplicantState.COMPLETED, 0, 0x0200000A)
        assertEquals(listOf(InetAddress.getByName("10.0.0.2")), read())
    }

    @Test
    fun readsNothingWhileNotConnected() {
        // SCANNING means not connected, so the stored DHCP servers are ignored.
        setWifiDns(SupplicantState.SCANNING, 0x0100A8C0, 0x0200000A)
        assertEquals(emptyList<InetAddress>(), read())
    }
}
