package unified.vpn.sdk

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * A small DNS server for the tests on 127.0.0.1:53 over UDP. It answers A and AAAA questions
 * from [records], keyed by name without the trailing dot; other names get an empty answer.
 */
class DnsResponder(private val records: Map<String, List<InetAddress>>) : Closeable {

    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 53))

    init {
        thread(isDaemon = true) {
            val buffer = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketException) {
                    break
                }
                val wire = answer(records, packet.data.copyOf(packet.length))
                socket.send(DatagramPacket(wire, wire.size, packet.socketAddress))
            }
        }
    }

    override fun close() = socket.close()

    companion object {
        // Shared with the DoH endpoint of the tests, which carries the same messages over HTTP.
        fun answer(records: Map<String, List<InetAddress>>, query: ByteArray): ByteArray {
            val question = Message(query).question
            val reply = Message(Message(query).header.id)
            reply.header.setFlag(Flags.QR.toInt())
            reply.addRecord(question, Section.QUESTION)
            records[question.name.toString(true)].orEmpty().forEach {
                when {
                    it is Inet4Address && question.type == Type.A ->
                        reply.addRecord(ARecord(question.name, DClass.IN, 60, it), Section.ANSWER)
                    it !is Inet4Address && question.type == Type.AAAA ->
                        reply.addRecord(AAAARecord(question.name, DClass.IN, 60, it), Section.ANSWER)
                }
            }
            return reply.toWire()
        }
    }
}

/**
 * A DoH endpoint on 127.0.0.1 that answers each POSTed DNS message from [records], or with
 * [errorCode] when one is given. It closes each connection, so every query takes a new socket.
 */
fun dohServer(records: Map<String, List<InetAddress>>, errorCode: Int? = null) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = errorCode?.let { MockResponse().setResponseCode(it) }
            ?: MockResponse().setHeader("Content-Type", "application/dns-message").setHeader("Connection", "close")
                .setBody(Buffer().write(DnsResponder.answer(records, request.body.readByteArray())))
    }
    start(InetAddress.getByName("127.0.0.1"), 0)
}

/**
 * Sets the Wi-Fi state and DHCP DNS servers that SystemDnsConfig reads. COMPLETED is the
 * supplicant state that Android reports as OBTAINING_IPADDR once associated.
 */
fun setWifiDns(state: SupplicantState, dns1: Int, dns2: Int = 0) {
    val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSupplicantState(state)
    shadowOf(wifi).setConnectionInfo(info)
    shadowOf(wifi).setDhcpInfo(DhcpInfo().also { it.dns1 = dns1; it.dns2 = dns2 })
}

// Keeps each descriptor handed over, and whether it was still open, as protecting a socket needs.
class RecordingRouter : VpnRouter {
    val handed = mutableListOf<Boolean>()
    val descriptors = mutableListOf<ParcelFileDescriptor>()

    override fun bypassSocket(parcelFileDescriptor: ParcelFileDescriptor): Boolean {
        descriptors.add(parcelFileDescriptor)
        return handed.add(parcelFileDescriptor.fileDescriptor.valid())
    }

    override fun bypassSocket(socket: Int) = true
}
