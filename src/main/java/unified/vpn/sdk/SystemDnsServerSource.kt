package unified.vpn.sdk

import android.content.Context
import java.net.InetAddress

/**
 * The Wi-Fi DHCP servers, read again on each call because the Wi-Fi network may have changed.
 */
class SystemDnsServerSource(
    private val context: Context
) : DnsServerSource {

    override fun provide(): List<InetAddress> = SystemDnsConfig(context).read()
}
