/*
 * Chains resolvers as one OkHttp Dns: lookup asks each delegate in order, returns the first
 * non-empty answer, and logs and skips any delegate that throws. create puts plain DNS over the
 * system servers and then the static servers first, and DoH second.
 */
package unified.vpn.sdk

import android.content.Context
import java.net.InetAddress
import okhttp3.Dns

class ProtectedDns private constructor(
    private val delegates: List<Dns>
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = mutableListOf<InetAddress>()
        for (dns in delegates) {
            try {
                val addrs = dns.lookup(hostname)
                addresses.addAll(addrs)
                if (addrs.isNotEmpty()) {
                    break
                }
            } catch (e: Throwable) {
                LOGGER.error(e)
            }
        }
        // The list is empty when every delegate failed or found nothing, since DoH's
        // UnknownHostException is caught above and not rethrown.
        return addresses
    }

    companion object {

        private val LOGGER = Logger.create("ProtectedDns")

        /**
         * The static servers and the DoH endpoints are settings, so that a caller or a test can
         * point them at servers of its own; the defaults are public resolvers.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            vpnRouter: VpnRouter,
            staticServers: List<InetAddress> = listOf(
                InetAddress.getByName("8.8.8.8")
            ),
            dohEndpoints: List<String> = DohProtectedDns.DEFAULT_ENDPOINTS
        ) : ProtectedDns {
            // The constructor is private, so this ordering is the only one callers can get.
            return ProtectedDns(
                listOf(
                    RoutedProtectedDns(
                        mutableListOf(
                            SystemDnsServerSource(context),
                            StaticDnsServerSource(staticServers)
                        ),
                        vpnRouter
                    ),
                    DohProtectedDns(vpnRouter, dohEndpoints),
                )
            )
        }
    }
}
