package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SocketHolder {

    private val scope = CoroutineScope(Dispatchers.IO)

    private val fileDescriptorMap = mutableMapOf<Socket, ParcelFileDescriptor>()

    // close runs for each new socket, so without this each call would start one more retry loop
    // that lasts while any socket stays open.
    private var retryPending = false

    fun add(socket: Socket, descriptor: ParcelFileDescriptor) {
        // add runs on socket-creation threads while close may run from its retry coroutine, so
        // both lock the map.
        synchronized(fileDescriptorMap) {
            fileDescriptorMap[socket] = descriptor
        }
    }

    // Closes descriptors of already closed sockets and retries later while any remain.
    fun close() {
        // Entries are removed after the loop, because removing while iterating the entries would
        // throw ConcurrentModificationException.
        val closable = mutableListOf<Socket>()
        synchronized(fileDescriptorMap) {
            fileDescriptorMap.entries.forEach {
                if (it.key.isClosed) {
                    closable.add(it.key)
                    try {
                        // A failed close is logged, and the entry is still dropped.
                        it.value.close()
                    } catch (ioException: IOException) {
                        LOGGER.error(ioException)
                    }
                }
            }
            closable.forEach {
                fileDescriptorMap.remove(it)
            }
            if (fileDescriptorMap.isNotEmpty() && !retryPending) {
                // The retry re-enters close on the IO dispatcher after 1 s. Each pass that leaves
                // sockets open schedules another, unless one is already waiting.
                retryPending = true
                scope.launch {
                    delay(RETRY_CLOSE_DELAY)
                    synchronized(fileDescriptorMap) { retryPending = false }
                    close()
                }
            }
        }
    }

    companion object {
        private val LOGGER = Logger.create("SocketHolder")
        const val RETRY_CLOSE_DELAY: Long = 1000
    }
}
