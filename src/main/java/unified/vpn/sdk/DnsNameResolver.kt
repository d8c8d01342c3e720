package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * Plain DNS over UDP on a socket that bypasses the VPN tunnel.
 */
class DnsNameResolver(
    private val vpnRouter: VpnRouter,
    private val logger: Logger
) {

    /**
     * Asks [server] for the A and AAAA records of [hostname]. A failure or timeout is logged and
     * gives what was found so far, because RoutedProtectedDns moves on only on an empty list and
     * has no catch of its own.
     */
    fun lookup(server: InetAddress, hostname: String): List<InetAddress> {
        val addresses = mutableListOf<InetAddress>()
        try {
            // A query record needs an absolute name, as in DohProtectedDns.
            val name = Name.fromString(if (hostname.endsWith(".")) hostname else "$hostname.")
            DatagramSocket().use { socket ->
                // The descriptor reaches the router before anything is sent, so no query goes
                // through the tunnel. It is a duplicate, closed with the socket.
                ParcelFileDescriptor.fromDatagramSocket(socket).use { pfd ->
                    vpnRouter.bypassSocket(pfd)
                    socket.soTimeout = TIMEOUT_MILLIS
                    socket.connect(server, DNS_PORT)
                    for (type in listOf(Type.A, Type.AAAA)) {
                        addresses += query(socket, name, hostname, type)
                    }
                }
            }
        } catch (t: Throwable) {
            logger.error(t, "DNS lookup $hostname via $server failed: ${t.message}")
        }
        logger.verbose("DNS lookup $hostname via $server found ${addresses.size} records: $addresses")
        return addresses
    }

    private fun query(socket: DatagramSocket, name: Name, hostname: String, type: Int): List<InetAddress> {
        val wire = Message.newQuery(Record.newRecord(name, type, DClass.IN)).toWire()
        socket.send(DatagramPacket(wire, wire.size))
        val packet = DatagramPacket(ByteArray(MAX_MESSAGE_SIZE), MAX_MESSAGE_SIZE)
        socket.receive(packet)
        val answer = Message(packet.data.copyOf(packet.length)).getSection(Section.ANSWER)
        return answer.mapNotNull { record -> DohProtectedDns.addressFrom(hostname, record) }
    }

    companion object {
        private const val DNS_PORT = 53
        private const val TIMEOUT_MILLIS = 5000
        private const val MAX_MESSAGE_SIZE = 65535
    }
}
