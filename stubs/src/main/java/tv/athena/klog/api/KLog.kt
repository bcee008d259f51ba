// Stand-in for the athena host library's logger: writes through android.util.Log.
package tv.athena.klog.api

import android.util.Log

object KLog {
    @JvmStatic
    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String, t: Throwable) {
        Log.e(tag, msg, t)
    }

    @JvmStatic
    fun e(tag: String, msg: () -> Any?) {
        Log.e(tag, msg().toString())
    }
}

/**
 * The host's log service; its settings are applied when the transfer service starts.
 */
interface ILogService {
    fun config(): ILogConfig?
}

interface ILogConfig {
    fun apply()
}
