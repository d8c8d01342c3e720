package unified.vpn.sdk

import java.net.InetAddress
import okhttp3.Dns

/**
 * Resolves names through [DnsNameResolver], asking each server of each source in order
 * and returning the first non-empty result.
 */
class RoutedProtectedDns(

    private val serverSource: List<DnsServerSource>,
    vpnRouter: VpnRouter

) : Dns {

    private val dnsNameResolver: DnsNameResolver =
        DnsNameResolver(vpnRouter, LOGGER)

    override fun lookup(hostname: String): List<InetAddress> {
        for (source in serverSource) {
            // provide() runs on every lookup, so the server list is read afresh each time.
            for (server in source.provide()) {
                val addresses = dnsNameResolver.lookup(server, hostname)
                if (addresses.isNotEmpty()) {
                    return addresses
                }
            }
        }
        // An empty list, not an exception, means no server had an answer.
        return emptyList()
    }

    companion object {
        private val LOGGER = Logger.create("ProtectedDns")
    }
}
