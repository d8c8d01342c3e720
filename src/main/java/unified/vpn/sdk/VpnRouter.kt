/*
 * Declares how a socket, given as a ParcelFileDescriptor or a raw int descriptor, is asked to
 * bypass the VPN, each call reporting success as a Boolean.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor

public interface VpnRouter {
    public fun bypassSocket(parcelFileDescriptor: ParcelFileDescriptor): Boolean
    public fun bypassSocket(socket: Int): Boolean

    public companion object {
        // Router that reports every socket as bypassed
        @JvmStatic
        public val EMPTY: VpnRouter = object : VpnRouter {
            override fun bypassSocket(parcelFileDescriptor: ParcelFileDescriptor) = true
            override fun bypassSocket(socket: Int) = true
        }
    }
}
