package unified.vpn.sdk

import android.content.Context
import java.net.InetAddress
import okhttp3.Dns

class ProtectedDns private constructor(
    private val delegates: List<Dns>
) : Dns {

    /**
     * Delegates are asked in order and the first non-empty answer wins. Failures are logged and
     * skipped, so an empty list comes back when all fail.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val list = mutableListOf<InetAddress>()
        for (dns in delegates) {
            try {
                val addrs = dns.lookup(hostname)
                list.addAll(addrs)
                if (addrs.isNotEmpty()) {
                    break
                }
            } catch (e: Throwable) {
                LOGGER.error(e)
            }
        }
        return list
    }

    companion object {

        private val LOGGER = Logger.create("ProtectedDns")

        @JvmStatic
        fun create(context: Context, vpnRouter: VpnRouter) : ProtectedDns {
            return ProtectedDns(
                listOf(
                    RoutedProtectedDns(
                        mutableListOf(
                            SystemDnsServerSource(context),
                            StaticDnsServerSource(
                                listOf(
                                    InetAddress.getByName("8.8.8.8")
                                )
                            )
                        ),
                        vpnRouter
                    ),
                    DohProtectedDns(vpnRouter),
                )
            )
        }
    }
}
