/*
 * Writes transfer events to the log and nowhere else. The three report calls pass an event name to
 * report, which logs it with "download" or "upload", for example "failure upload".
 */
package tv.athena.filetransfer.impl.util

import tv.athena.klog.api.KLog

/**
 * 传输统计上报: each event is recorded with whether it was a download (true) or an upload (false).
 */
object HiidoRepoprt {
    private const val TAG = "HiidoRepoprt"

    fun init() {
        KLog.i(TAG, "report init")
    }

    fun reportStartTask(isDownload: Boolean) {
        report("start", isDownload)
    }

    fun reportTaskSuc(isDownload: Boolean) {
        report("success", isDownload)
    }

    fun reportTaskFai(isDownload: Boolean) {
        report("failure", isDownload)
    }

    private fun report(event: String, isDownload: Boolean) {
        KLog.i(TAG, "$event ${if (isDownload) "download" else "upload"}")
    }
}
