/*
 * Checks that SocketHolder.close releases the descriptors of closed sockets at once, keeps those
 * of open ones, and retries them in one background loop until their sockets close.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketHolderTest {

    @Test
    fun closesDescriptorsOfClosedSocketsAndRetriesForOpenOnes() {
        val holder = SocketHolder()
        // Two TCP sockets bound to ephemeral ports, so each has a real descriptor to duplicate.
        val (open, closed) = List(2) { Socket().apply { bind(InetSocketAddress(0)) } }
        val openDescriptor = ParcelFileDescriptor.fromSocket(open)
        val closedDescriptor = ParcelFileDescriptor.fromSocket(closed)
        holder.add(open, openDescriptor)
        holder.add(closed, closedDescriptor)

        closed.close()
        holder.close()
        assertFalse(closedDescriptor.fileDescriptor.valid())
        assertTrue(openDescriptor.fileDescriptor.valid())
        // Each new socket calls close; one retry loop waits however often that happens.
        holder.close()
        // Reads the private scope by reflection to count the child jobs of its Job.
        val scope = SocketHolder::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(holder)
        assertEquals(1, (scope as CoroutineScope).coroutineContext[Job]!!.children.count())

        open.close()
        // Three retry delays give the loop time to see the socket closed.
        Thread.sleep(SocketHolder.RETRY_CLOSE_DELAY * 3)
        assertFalse(openDescriptor.fileDescriptor.valid())
    }
}
