package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.Socket
import java.net.SocketImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Test-scope stand-in for the host's part of ParcelFileDescriptor.fromSocket and
 * fromDatagramSocket. Android reads a socket's descriptor through accessors that the JVM's
 * sockets lack, so under Robolectric the first returns null and the second throws. This shadow
 * reaches the JVM socket's own descriptor by reflection and, as Android does, hands back a
 * duplicate of it. It extends Robolectric's own shadow so that the rest of that class keeps
 * its behaviour.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowSocketDescriptors : ShadowParcelFileDescriptor() {

    companion object {
        private val FD_FIELD = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }

        @JvmStatic
        @Implementation
        fun fromSocket(socket: Socket): ParcelFileDescriptor {
            val impl = field(socket, Socket::class.java, "impl")
            val getter = SocketImpl::class.java.getDeclaredMethod("getFileDescriptor").apply { isAccessible = true }
            return duplicate(getter.invoke(impl) as FileDescriptor)
        }

        @JvmStatic
        @Implementation
        fun fromDatagramSocket(socket: DatagramSocket): ParcelFileDescriptor {
            // The JDK's DatagramSocket delegates to an adaptor over a DatagramChannelImpl.
            val adaptor = field(socket, DatagramSocket::class.java, "delegate")
            val channel = field(adaptor, adaptor.javaClass, "dc")
            return duplicate(field(channel, channel.javaClass, "fd") as FileDescriptor)
        }

        private fun field(owner: Any, type: Class<*>, name: String): Any =
            type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

        private fun duplicate(descriptor: FileDescriptor): ParcelFileDescriptor {
            val dispatcher = Class.forName("sun.nio.fs.UnixNativeDispatcher")
            val dup = dispatcher.getDeclaredMethod("dup", Int::class.javaPrimitiveType).apply { isAccessible = true }
            val copy = FileDescriptor()
            FD_FIELD.setInt(copy, dup.invoke(null, FD_FIELD.getInt(descriptor)) as Int)
            return ParcelFileDescriptor(copy)
        }
    }
}
