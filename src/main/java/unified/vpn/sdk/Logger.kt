package unified.vpn.sdk

import android.util.Log

/**
 * Writes to android.util.Log under one tag, so each class's companion LOGGER names its part.
 */
class Logger private constructor(private val tag: String) {

    fun verbose(message: String) {
        Log.v(tag, message)
    }

    fun error(throwable: Throwable, message: String? = throwable.message) {
        Log.e(tag, message, throwable)
    }

    companion object {
        @JvmStatic
        fun create(tag: String): Logger = Logger(tag)
    }
}
