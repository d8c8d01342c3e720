package unified.vpn.sdk

import java.net.InetAddress

/**
 * Gives the DNS servers to ask. RoutedProtectedDns calls provide() on every lookup, so a source
 * may answer differently as the network changes.
 */
interface DnsServerSource {
    fun provide(): List<InetAddress>
}
