package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.net.InetSocketAddress
import java.net.Socket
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
        val (open, closed) = List(2) { Socket().apply { bind(InetSocketAddress(0)) } }
        val openDescriptor = ParcelFileDescriptor.fromSocket(open)
        val closedDescriptor = ParcelFileDescriptor.fromSocket(closed)
        holder.add(open, openDescriptor)
        holder.add(closed, closedDescriptor)

        closed.close()
        holder.close()
        assertFalse(closedDescriptor.fileDescriptor.valid())
        assertTrue(openDescriptor.fileDescriptor.valid())

        open.close()
        Thread.sleep(SocketHolder.RETRY_CLOSE_DELAY * 3)
        assertFalse(openDescriptor.fileDescriptor.valid())
    }
}
