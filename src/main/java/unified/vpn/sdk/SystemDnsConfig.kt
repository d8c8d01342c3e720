/*
 * Collects the DNS servers that DHCP gave the current Wi-Fi link as InetAddress values. read()
 * takes the connection info from WifiManager and, only when its supplicant state maps to CONNECTED
 * or OBTAINING_IPADDR, reads dns1 and dns2 from dhcpInfo and converts each nonzero int to four
 * bytes with toIPByteArray. A failing address is logged and skipped, so the result holds zero to
 * two entries.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import java.net.InetAddress

public class SystemDnsConfig(private val context: Context) {

    public fun read(): List<InetAddress> {
        val ips: MutableList<InetAddress> = mutableListOf()
        val wifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // No connection info yields an empty list.
        wifiManager.connectionInfo?.let { info ->
            when (WifiInfo.getDetailedStateOf(info.supplicantState)) {
                NetworkInfo.DetailedState.CONNECTED, NetworkInfo.DetailedState.OBTAINING_IPADDR -> {
                    val dns1 = wifiManager.dhcpInfo.dns1
                    // Zero is skipped rather than becoming 0.0.0.0.
                    if (dns1 != 0) {
                        try {
                            ips.add(InetAddress.getByAddress(toIPByteArray(dns1)))
                        } catch (e: Throwable) {
                            LOGGER.error(e)
                        }
                    }
                    val dns2 = wifiManager.dhcpInfo.dns2
                    if (dns2 != 0) {
                        try {
                            ips.add(InetAddress.getByAddress(toIPByteArray(dns2)))
                        } catch (e: Throwable) {
                            LOGGER.error(e)
                        }
                    }
                }
                else -> {}
            }
        }

        return ips
    }

    public companion object {

        // DHCP info stores IPv4 addresses as little-endian ints
        public fun toIPByteArray(addr: Int): ByteArray {
            // Low byte first: 0x0101A8C0 gives C0 A8 01 01, that is 192.168.1.1.
            return byteArrayOf(
                addr.toByte(),
                (addr ushr 8).toByte(),
                (addr ushr 16).toByte(),
                (addr ushr 24).toByte()
            )
        }
        private val LOGGER = Logger.create("SystemDnsConfig")
    }
}
