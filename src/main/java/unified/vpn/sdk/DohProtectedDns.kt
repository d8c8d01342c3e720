/*
 * Resolves hostnames for OkHttp by DNS over HTTPS, over sockets that the VPN router exempts from
 * the tunnel. lookup walks the endpoints in order and asks query for A and then AAAA records at
 * each one. query POSTs a wire-format DNS message and turns the answer records into addresses
 * through addressFrom. The first endpoint that yields any address ends the walk.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

class DohProtectedDns(
    vpnRouter: VpnRouter,
    private val endpoints: List<String> = DEFAULT_ENDPOINTS
) : Dns {

    /**
     * One client serves every query, and its sockets come from the bypass factory so the DoH
     * requests travel outside the tunnel.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .socketFactory(BypassSocketFactory(vpnRouter))
        .build()

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        LOGGER.verbose("DoH lookup start for $hostname over endpoints=$endpoints")
        // dnsjava needs an absolute name for a query record, so a missing trailing dot is added:
        // "example.com" becomes "example.com.".
        val name = Name.fromString(if (hostname.endsWith(".")) hostname else "$hostname.")
        val addresses = mutableListOf<InetAddress>()
        // Addresses gathered at one endpoint before an exception stay in the list, and a later
        // endpoint's results are appended to them. With an empty endpoint list the loop does
        // nothing and the lookup throws.
        for (endpoint in endpoints) {
            try {
                addresses += query(endpoint, name, hostname, Type.A)
                addresses += query(endpoint, name, hostname, Type.AAAA)
                if (addresses.isNotEmpty()) {
                    LOGGER.verbose("DoH lookup $hostname via $endpoint found ${addresses.size} records: $addresses")
                    break
                }
                LOGGER.verbose("DoH lookup $hostname via $endpoint returned no records, trying next endpoint")
            } catch (t: Throwable) {
                LOGGER.error(t, "DoH lookup $hostname via $endpoint failed: ${t.message}")
            }
        }

        if (addresses.isEmpty()) {
            LOGGER.verbose("DoH lookup $hostname found no records on any endpoint")
            throw UnknownHostException(hostname)
        }

        return addresses
    }

    private fun query(
        endpoint: String,
        name: Name,
        hostname: String,
        type: Int
    ): List<InetAddress> {
        val typeName = Type.string(type)
        val query = Message.newQuery(Record.newRecord(name, type, DClass.IN))
        val request = Request.Builder()
            .url(endpoint)
            .header("Accept", DNS_MESSAGE)
            .post(query.toWire().toRequestBody(DNS_MESSAGE.toMediaType()))
            .build()

        LOGGER.verbose("DoH query $hostname $typeName -> POST $endpoint")
        // use closes the response on every path, including the early returns inside the block. A
        // non-2xx status or a missing body yields an empty list instead of an exception, so lookup
        // still keeps the other record type's addresses.
        return client.newCall(request).execute().use { response ->
            LOGGER.verbose(
                "DoH query $hostname $typeName <- $endpoint " +
                    "code=${response.code} protocol=${response.protocol} " +
                    "contentType=${response.body?.contentType()}"
            )
            if (!response.isSuccessful) {
                LOGGER.verbose("DoH query $hostname $typeName via $endpoint " +
                    "unsuccessful: HTTP ${response.code} ${response.message}")
                return emptyList()
            }

            val body = response.body?.bytes()
            if (body == null) {
                LOGGER.verbose("DoH query $hostname $typeName via $endpoint had empty body")
                return emptyList()
            }
            // The rcode is only logged; addresses are taken from the answer section whatever it
            // says, and records other than A and AAAA are dropped.
            val message = Message(body)
            val rcode = message.header.rcode
            val answer = message.getSection(Section.ANSWER)
            val addresses = answer.mapNotNull { record ->
                addressFrom(hostname, record)
            }
            LOGGER.verbose(
                "DoH query $hostname $typeName via $endpoint " +
                    "rcode=${Rcode.string(rcode)} answerRecords=${answer.size} " +
                    "addresses=${addresses.size}"
            )
            addresses
        }
    }

    // Creates sockets that are excluded from the VPN tunnel.
    private class BypassSocketFactory(
        private val vpnRouter: VpnRouter
    ) : SocketFactory() {

        private val holder = SocketHolder()

        /**
         * The socket is bound before its ParcelFileDescriptor is taken so that it has an
         * underlying descriptor. Port 0 in the default address lets the system pick the local
         * address and port.
         */
        private fun newProtectedSocket(local: InetSocketAddress = InetSocketAddress(0)): Socket {
            val socket = Socket()
            socket.bind(local)
            val pfd = ParcelFileDescriptor.fromSocket(socket)
            holder.add(socket, pfd)
            // Closes the descriptors of sockets already closed and keeps retrying for the rest.
            holder.close()
            // This runs before any connect in the createSocket overloads, so each connection is
            // made outside the tunnel.
            vpnRouter.bypassSocket(pfd)
            return socket
        }

        override fun createSocket(): Socket =
            newProtectedSocket()

        override fun createSocket(host: String, port: Int): Socket =
            newProtectedSocket().apply {
                connect(InetSocketAddress(host, port))
            }

        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int
        ): Socket =
            newProtectedSocket(InetSocketAddress(localHost, localPort)).apply {
                connect(InetSocketAddress(host, port))
            }

        override fun createSocket(host: InetAddress, port: Int): Socket =
            newProtectedSocket().apply {
                connect(InetSocketAddress(host, port))
            }

        override fun createSocket(
            address: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int
        ): Socket =
            newProtectedSocket(InetSocketAddress(localAddress, localPort)).apply {
                connect(InetSocketAddress(address, port))
            }
    }

    companion object {
        val DEFAULT_ENDPOINTS = listOf(
            "https://8.8.8.8/dns-query",
            "https://1.1.1.1/dns-query"
        )

        private val LOGGER = Logger.create("ProtectedDns")
        /**
         * With a 10 s call limit, the two default endpoints with two queries each can take about
         * 40 s when every call times out.
         */
        private const val TIMEOUT_SECONDS = 5L
        private const val CALL_TIMEOUT_SECONDS = 10L
        private const val DNS_MESSAGE = "application/dns-message"

        // Shared with DnsNameResolver, whose plain DNS answers carry the queried hostname too.
        internal fun addressFrom(hostname: String, record: Record): InetAddress? {
            // Each address carries the queried hostname instead of the record's owner name, so an
            // A record reached through a CNAME still reports the name the caller asked for.
            return when (record) {
                is ARecord -> InetAddress.getByAddress(hostname, record.address.address)
                is AAAARecord -> InetAddress.getByAddress(hostname, record.address.address)
                else -> null
            }
        }
    }
}
