/*
 * Runs DohProtectedDns against two local DoH endpoints, one answering from a record map and one
 * answering every request with HTTP 500, and checks the requests, the bypassed sockets and the
 * fallback across endpoints.
 */
package unified.vpn.sdk

import java.net.InetAddress
import java.net.UnknownHostException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DohProtectedDnsTest {

    private val addresses = listOf(InetAddress.getByName("10.1.2.3"), InetAddress.getByName("fd00::3"))
    private val good = dohServer(mapOf("a.test" to addresses))
    /**
     * Every POST gets status 500, so no lookup through this endpoint finds anything.
     */
    private val failing = dohServer(emptyMap(), errorCode = 500)
    private val router = RecordingRouter()

    @After
    fun stop() {
        good.shutdown()
        failing.shutdown()
    }

    @Test
    fun postsAAndAaaaOverBypassedSockets() {
        val found = DohProtectedDns(router, listOf(good.url("/dns-query").toString())).lookup("a.test")
        assertEquals(addresses, found)
        // Each address keeps the queried name as its host name.
        assertEquals(listOf("a.test", "a.test"), found.map { it.hostName })
        val request = good.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("application/dns-message", request.getHeader("Content-Type"))
        // One lookup makes two requests, one per record type.
        assertEquals(2, good.requestCount)
        // Each descriptor was still valid when handed over, so both sockets were bypassed.
        assertEquals(listOf(true, true), router.handed)
        // The second socket's creation closed the descriptor that the first, now closed, left.
        assertFalse(router.descriptors[0].fileDescriptor.valid())
    }

    @Test
    fun httpErrorMovesOnAndNoAddressAnywhereThrows() {
        val dns = DohProtectedDns(router, listOf(failing.url("/dns-query").toString(), good.url("/dns-query").toString()))
        assertEquals(addresses, dns.lookup("a.test"))
        // The failing endpoint was asked twice before the lookup settled on the good one.
        assertEquals(2, failing.requestCount)
        assertThrows(UnknownHostException::class.java) { dns.lookup("unknown.test") }
    }
}
