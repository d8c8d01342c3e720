/*
 * Gives the same fixed server list on every provide() call.
 */
package unified.vpn.sdk

import java.net.InetAddress

class StaticDnsServerSource(
    private val servers: List<InetAddress>
) : DnsServerSource {

    override fun provide(): List<InetAddress> = servers
}
